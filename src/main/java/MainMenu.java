/*
 * Drives the pre-game menu: a main list, login and registration forms, settings, help and rules
 * screens, all drawn through the shared dialog canvas. showScreen draws a screen and records its
 * number in state, and onCommand, called with the selected item and an action code, branches on
 * that state to move between screens, edit the shared player and settings fields, or build a login
 * or registration request. Confirming a form restarts the shared connection's sender thread and
 * queues the request. The reply arrives on the reader thread through onNetworkCommand, which
 * either stores the returned signature and moves the canvas to state 3 or shows a message.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MainMenu {
    /**
     * Number of the screen last drawn by showScreen, 0 to 5. It stays -1 until the first screen is
     * drawn, which is what lets the menu sound start just once.
     */
    private int state = -1;
    /**
     * Gender chosen on the registration form, 0 or 1. It is shown as the fourth field and sent as
     * a single byte.
     */
    private int gender = 0;
    Image backImage;
    private Object menuSound;

    MainMenu() {
        try {
            this.backImage = Image.createImage("/img/back.png");
            // The main list is drawn only if the background image loaded, since a failed load
            // jumps straight to the catch.
            this.showScreen(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MainCanvas.dialogs.clearProgress();
    }

    private void showScreen(int screen) {
        if (screen == 0) {
            // Only the first main screen starts the looping menu sound. Returning to this screen
            // later leaves the sound as it is.
            if (this.state == -1) {
                this.menuSound = MainCanvas.sound.loadSound("menu");
                SoundPlayer.play(this.menuSound, true);
            }

            MainCanvas.dialogs.showTextItems(this, "Planet Online 1.5", new int[]{5, 5, 5, 5, 5}, new String[]{"Вход", "Регистрация", "Настройки", "Помощь", "Выход"}, 4);
        } else if (screen == 1) {
            System.out.println("Switch to enter, so close");
            // Opening the login form drops any open connection, so confirming it starts from a
            // closed one.
            MainCanvas.network.close();
            MainCanvas.dialogs.showTextItems(this, "Вход", new int[]{1, 2}, new String[]{"Логин\n" + MainCanvas.playerName, "Пароль\n" + MainCanvas.password}, 5);
        } else if (screen == 2) {
            System.out.println("Switch to register, so close");
            MainCanvas.network.close();
            // This field order fixes the indexes onCommand reads: 0 login, 1 password, 2 nickname,
            // 3 gender, 4 inviter's nickname. The inviter field starts empty each time.
            MainCanvas.dialogs.showTextItems(this, "Регистрация", new int[]{1, 2, 1, 3, 1}, new String[]{"Логин\n" + MainCanvas.playerName, "Пароль\n" + MainCanvas.password, "Ник\n" + MainCanvas.nickname, "Пол\n" + (this.gender == 0 ? "м" : "ж"), "Ник пригласившего:\n"}, 5);
        } else if (screen == 3) {
            // Settings rows are 0 text input mode, 1 sound and 2 console line count. onCommand
            // changes a value with actions -3 and -2 and then redraws this screen.
            MainCanvas.dialogs.showTextItems(this, "Настройки", new int[]{3, 3, 3}, new String[]{"T9\n" + (DialogCanvas.textInputEnabled ? "вкл." : "выкл."), "Звук\n" + (MainCanvas.sound.soundEnabled ? "вкл." : "выкл."), "Кол-во строк\n" + MainCanvas.consoleLineCount}, 4);
        } else if (screen == 4) {
            MainCanvas.dialogs.showMessage(this, "Помощь", "Добро пожаловать в Planet!\nЭто игра об истории человечества на другой планете.\nДля начала необходимо зарегистрироваться, и только потом вы сможете играть.\n(C) STUDIO.EXAMPLE");
        } else if (screen == 5) {
            MainCanvas.dialogs.showMessage(this, "Правила", "1. Мат и оскорбления в игре запрещены (общий чат, профиль и ники).\n2. Запрещена покупка/продажа персонажей.\n3. Запрещена самовольная реклама сторонних ресурсов.\n4. Запрещены нецензурные фотографии.\nЗа нарушение одного из правил - бан.");
        }

        this.state = screen;
    }

    /**
     * Handles a packet addressed to the menu and is called from the connection's reader thread.
     * Command -1 comes with a null stream, sent by the reader when the connection fails.
     */
    final void onNetworkCommand(byte command, InputStream stream) {
        System.out.println("NETWORK COMMAND " + command);
        if (command == -1) {
            try {
                MainCanvas.dialogs.showMessage(this, "Ошибка", "Невозможно соединиться с сервером");

                // The exception is thrown and caught at once only to print the current call stack.
                try {
                    throw new Exception("networkCommand trace");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Command 3 records the current time in seconds, stores the signature string from the
            // packet, saves settings and asks the canvas for state 3. A failed read still saves
            // and switches, keeping the old signature.
            if (command == 3) {
                MainCanvas.lastLoginTime = (int) (System.currentTimeMillis() / 1000L);

                try {
                    MainCanvas.signature = DataIO.readString(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                MainCanvas.saveSettings();
                Main.canvas.requestState(3);
            } else if (command == 2) {
                try {
                    String title = DataIO.readString(stream);
                    String text = DataIO.readLongString(stream);
                    MainCanvas.dialogs.showMessage(this, title, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Reacts to a dialog event, where item is the selected row and action the event code, read per
     * screen through state. Every branch that changes screens goes through showScreen, which
     * updates state.
     */
    final void onCommand(int item, int action) {
        System.out.println("COMMAND " + state + " " + item + " " + action);

        try {
            NetworkConnection connection;
            ByteArrayOutputStream request;
            if (state == 0) { // First screen
                if (item == 0) { // Enter
                    this.showScreen(1);
                } else if (item == 1) { // Registration
                    // Registration shows the rules first, but only once more than an hour has
                    // passed since the last login. With lastLoginTime 1000 and the clock at 4000
                    // seconds, 4000 > 4600 fails and the item does nothing.
                    if (System.currentTimeMillis() / 1000L > (long) (MainCanvas.lastLoginTime + 3600)) {
                        this.showScreen(5);
                    }
                } else if (item == 2) { // Settings
                    this.showScreen(3);
                } else if (item == 3) { // Help
                    this.showScreen(4);
                } else if (item == 4) { // Quit
                    Main.canvas.requestState(99);
                }
            } else if (state == 1 || state == 2) { // Enter Screen or Registration Screen
                // In dialog mode 2 the same form is simply redrawn, without reading its fields.
                if (MainCanvas.dialogs.mode == 2) {
                    if (state == 1) {
                        this.showScreen(1);
                    } else {
                        this.showScreen(2);
                    }
                } else {
                    // Field texts are copied into the shared player fields before any action, so a
                    // later redraw shows what was typed.
                    MainCanvas.playerName = MainCanvas.dialogs.getItemText(0);
                    MainCanvas.password = MainCanvas.dialogs.getItemText(1);
                    if (state == 2) {
                        MainCanvas.nickname = MainCanvas.dialogs.getItemText(2);
                    }

                    // Actions -3 and -2 choose gender 0 or 1 and redraw the registration form with
                    // the gender row, index 3, selected again.
                    if (action == -3) { // change gender
                        this.gender = 0;
                        this.showScreen(2);
                        MainCanvas.dialogs.setSelected(3);
                    } else if (action == -2) {
                        this.gender = 1;
                        this.showScreen(2);
                        MainCanvas.dialogs.setSelected(3);
                    } else if (action == 0) {
                        // The dialog is marked busy while the request goes out. The body starts
                        // with the byte 80, then the signature, login and password. A registration
                        // also adds the nickname, the gender byte and the inviter field, index 4.
                        MainCanvas.dialogs.busy = true;
                        request = new ByteArrayOutputStream();
                        DataIO.writeByte(request, 80);
                        DataIO.writeString(request, MainCanvas.signature);
                        DataIO.writeString(request, MainCanvas.playerName);
                        DataIO.writeString(request, MainCanvas.password);
                        if (state == 2) {
                            DataIO.writeString(request, MainCanvas.nickname);
                            DataIO.writeByte(request, this.gender);
                            DataIO.writeString(request, MainCanvas.dialogs.getItemText(4));
                        }

                        connection = MainCanvas.network;
                        // Stale queued packets are dropped and a new sender thread is set before
                        // send, because send notifies on sender. The new sender closes any old
                        // streams and opens a fresh connection before writing the queue.
                        connection.queue.removeAllElements();
                        connection.sender = new Thread(connection);
                        connection.sender.start();
                        // Login goes out as command 1, registration as command 0.
                        MainCanvas.network.send((byte) (state == 1 ? 1 : 0), request.toByteArray());
                        request.close();
                    } else if (action == -1) { // Cancel
                        // The state is saved before showScreen(0) overwrites it, so leaving
                        // registration can put the cursor back on its own menu row, 1.
                        int previousState = state;
                        this.showScreen(0);
                        if (previousState == 2) {
                            MainCanvas.dialogs.setSelected(1);
                        }
                    }
                }
            } else if (state == 3) { // Settings Screen
                System.out.println("Is applet false " + DialogCanvas.textInputEnabled);
                // Action 0 leaves settings, selects the Settings row again and persists the
                // changed values.
                if (action == 0) { // Back to the first screen
                    this.showScreen(0);
                    MainCanvas.dialogs.setSelected(2);
                    MainCanvas.saveSettings();
                } else if (item == 0) {
                    if (action == -3) {
                        DialogCanvas.textInputEnabled = false;
                        this.showScreen(3);
                        MainCanvas.dialogs.setSelected(0);
                    } else if (action == -2) {
                        DialogCanvas.textInputEnabled = true;
                        this.showScreen(3);
                        MainCanvas.dialogs.setSelected(0);
                    }
                } else if (item == 1) {
                    if (action == -3) {
                        // The sound actions return early when nothing would change, so the menu
                        // sound is neither released twice nor loaded and started a second time.
                        if (!MainCanvas.sound.soundEnabled) {
                            return;
                        }

                        MainCanvas.sound.soundEnabled = false;
                        MainCanvas.sound.release();
                        this.showScreen(3);
                        MainCanvas.dialogs.setSelected(1);
                    } else if (action == -2) {
                        if (MainCanvas.sound.soundEnabled) {
                            return;
                        }

                        MainCanvas.sound.soundEnabled = true;
                        this.menuSound = MainCanvas.sound.loadSound("menu");
                        SoundPlayer.play(this.menuSound, true);
                        this.showScreen(3);
                        MainCanvas.dialogs.setSelected(1);
                    }
                } else if (item == 2) {
                    if (action == -3) {
                        // The console line count stays within 1 to 6. A step past either end
                        // returns without redrawing.
                        if (MainCanvas.consoleLineCount == 1) {
                            return;
                        }

                        --MainCanvas.consoleLineCount;
                        this.showScreen(3);
                        MainCanvas.dialogs.setSelected(2);
                    } else if (action == -2) {
                        if (MainCanvas.consoleLineCount == 6) {
                            return;
                        }

                        ++MainCanvas.consoleLineCount;
                        this.showScreen(3);
                        MainCanvas.dialogs.setSelected(2);
                    }
                }
            } else if (state == 4) { // Help
                // Any event on help returns to the main list with the Help row, 3, selected. Any
                // event on the rules moves on to the registration form.
                this.showScreen(0);
                MainCanvas.dialogs.setSelected(3);
            } else if (state == 5) { // Rules
                this.showScreen(2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
