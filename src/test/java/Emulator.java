import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet once for all tests, headless, with its classes taken from the test's class path,
 * and the stand-in server in a process of its own, whose log the tests read.
 */
final class Emulator {
    static int port;
    private static Process server;
    private static final StringBuffer serverLog = new StringBuffer();

    static synchronized void start() throws Exception {
        // Only the first call starts anything. A non-zero port marks the MIDlet and server as
        // running.
        if (port != 0) {
            return;
        }
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        startServer();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // Destroys the server last started, since startServer() replaces the field.
                server.destroy();
            }
        });
        File jad = new File("target/test.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: World, , Main\nMIDlet-Name: World\nMIDlet-Vendor: World\nMIDlet-Version: 1.5\n"
                + "Server-URL: socket://127.0.0.1:" + port + "\n");
        w.close();
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad.getAbsolutePath(), "Main"});
    }

    static void startServer() throws Exception {
        server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "StandInServer", "" + port)
                .redirectErrorStream(true).start();
        final BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = log.readLine();
        serverLog.append(first).append('\n');
        new Thread() {
            public void run() {
                try {
                    // The loop ends when the process dies and its output closes.
                    for (String line; (line = log.readLine()) != null; ) {
                        synchronized (serverLog) {
                            serverLog.append(line).append('\n');
                            System.out.println("stand-in: " + line);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    static void stopServer() throws Exception {
        server.destroy();
        // Waits until the process has really ended before the test goes on.
        server.waitFor();
    }

    /** Waits until the stand-in's log holds the text after the given mark. */
    static void serverLogged(final String line, final int mark) throws Exception {
        waitFor("the stand-in to log " + line, new Condition() {
            public boolean holds() {
                synchronized (serverLog) {
                    // Searching from the mark ignores everything logged before it.
                    return serverLog.indexOf(line, mark) != -1;
                }
            }
        });
    }

    static String logSince(int mark) {
        synchronized (serverLog) {
            return serverLog.substring(mark);
        }
    }

    static int logMark() {
        synchronized (serverLog) {
            return serverLog.length();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Gives up after 15 seconds, checking every 20 ms. The message shows the dialog's mode and
        // text to explain the failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the dialog's mode is " + MainCanvas.dialogs.mode
                        + " and its text " + message());
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key as the phone does, on the canvas. */
    static void press(int keyCode) throws Exception {
        Main.canvas.keyPressed(keyCode);
        Main.canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    static void press(char key) throws Exception {
        press((int) key);
    }

    static void action(int gameAction) throws Exception {
        press(Main.canvas.getKeyCode(gameAction));
    }

    static void fire() throws Exception {
        action(Canvas.FIRE);
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            action(Canvas.DOWN);
        }
    }

    /** Moves to the menu row and confirms it. */
    static void choose(int row) throws Exception {
        // Goes back to the top row first, so the row number counts from 0.
        while (MainCanvas.dialogs.selected > 0) {
            action(Canvas.UP);
        }
        down(row);
        press(MainCanvas.softKeyRight);
    }

    /** Edits the selected text field in the phone's text box, as T9 input does. */
    static void type(String text) throws Exception {
        fire();
        fill(text);
        action(Canvas.DOWN);
    }

    /** Fills the phone's text box, once it shows, and confirms it. */
    static void fill(String text) throws Exception {
        waitFor("the text box", new Condition() {
            public boolean holds() {
                return Main.display.getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Main.display.getCurrent();
        box.setString(text);
        // The OK command is taken by reflection and fired as if it had been pressed on the box.
        MainCanvas.dialogs.commandAction((Command) field(MainCanvas.dialogs, "okCommand"), box);
    }

    /** Chooses the row that reads the text. */
    static void choose(String text) throws Exception {
        for (int i = 0; i < MainCanvas.dialogs.items.length; i++) {
            if (row(i).equals(text)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + message());
    }

    /** The row's first line, or null while the dialog has no such row. */
    static String row(int i) {
        String[][] items = MainCanvas.dialogs.items;
        return items == null || i >= items.length || items[i] == null ? null : items[i][0];
    }

    static void waitForMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                // Row 0 reading "Вход" tells the main menu from other dialogs in mode 0.
                return Main.canvas.state == 1 && MainCanvas.menuScene != null && MainCanvas.dialogs.mode == 0
                        && "Вход".equals(row(0));
            }
        });
    }

    /** Waits for a picture, which the dialog shows in mode 6. */
    static void waitForPicture() throws Exception {
        waitFor("the picture", new Condition() {
            public boolean holds() {
                return MainCanvas.dialogs.mode == 6;
            }
        });
    }

    /** Waits for a message box whose text, its wrapped lines joined, starts with the given text. */
    static void waitForMessage(final String text) throws Exception {
        waitFor("the message " + text, new Condition() {
            public boolean holds() {
                return MainCanvas.dialogs.mode == 2 && MainCanvas.dialogs.items != null && message().startsWith(text);
            }
        });
    }

    static String message() {
        StringBuffer text = new StringBuffer();
        String[][] items = MainCanvas.dialogs.items;
        // Rows are null while the dialog is being filled.
        for (int i = 0; items != null && i < items.length && items[i] != null; i++) {
            for (int j = 0; j < items[i].length; j++) {
                text.append(items[i][j]);
            }
        }
        return text.toString();
    }

    /** Fills the login or registration form (already open) and sends it. */
    static void send(String[] fields) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                type(fields[i]);
            } else {
                action(Canvas.DOWN);
            }
        }
        press(MainCanvas.softKeyRight);
    }

    static void login(String name, String password) throws Exception {
        waitForMenu();
        choose(0);
        send(new String[] {name, password});
        waitForWorld();
    }

    static void waitForWorld() throws Exception {
        waitFor("the world", new Condition() {
            public boolean holds() {
                // The controlled creature is kept from the last world until the new one takes it.
                return Main.canvas.state == 3 && GameScreen.selectedObject != null
                        && MainCanvas.gameScene.findObject(GameScreen.selectedObject.id) == GameScreen.selectedObject;
            }
        });
    }

    /** The game menu's item, from the world: the grid opens on item 4. */
    static void gameMenu(int item) throws Exception {
        press(MainCanvas.softKeyLeft);
        // RIGHT for items past 4 and LEFT for items before it: item 7 takes three RIGHTs.
        for (int i = 4; i < item; i++) {
            action(Canvas.RIGHT);
        }
        for (int i = 4; i > item; i--) {
            action(Canvas.LEFT);
        }
        fire();
    }

    /** Registers a new account and enters the world with it. */
    static void enterWorld(String name) throws Exception {
        waitForMenu();
        // Registration is open again an hour after the last login: the test does not wait.
        MainCanvas.lastLoginTime = 0;
        choose(1);
        waitForMessage("1.");
        press(MainCanvas.softKeyRight);
        // Name, password and name again; the last two rows keep what they hold.
        send(new String[] {name, "secret", name, null, null});
        waitForWorld();
    }

    /** Starts the MIDlet if it is not running, and leaves the world if it is in one. */
    static void startAtMenu() throws Exception {
        start();
        if (Main.canvas.state == 3) {
            toMainMenu();
        }
    }

    static void toMainMenu() throws Exception {
        gameMenu(7);
        waitForMenu();
    }

    /** A private field of the game's own classes, or a static one of a class, which the tests read. */
    static Object field(Object owner, String name) throws Exception {
        // When a Class is passed the field is static, and get() ignores the owner.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Centres the view on the middle of a tile, as centring on the player does, and waits for the cursor. */
    static void aim(int x, int y) throws Exception {
        int scrollX = 16 * (x - y) - MainCanvas.screenWidth / 2;
        // One more tile in x+y moves the view 8 pixels down, half a tile, to the tile's middle.
        int scrollY = 8 * (x + y + 1) - MainCanvas.screenHeight / 2;
        // Until the drift of the last scroll is spent.
        do {
            // Written again until both values hold through a 150 ms pause.
            GameScreen.scrollX = scrollX;
            GameScreen.scrollY = scrollY;
            Thread.sleep(150);
        } while (GameScreen.scrollX != scrollX || GameScreen.scrollY != scrollY);
    }
}
