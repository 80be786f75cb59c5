/*
 * Runs the in-game view of an isometric world and its dialogs, linking player input, server
 * packets and the dialog layer in MainCanvas.dialogs. update() is called each tick to turn held
 * direction keys into a decaying scroll velocity, find the tile under the screen centre, tick
 * every object and re-sort the objects vector into paint order. paint() draws that vector front to
 * back, then the tile cursor, any placement preview and the click pulse. handlePacket decodes
 * server packets by code, and keyPressed and pointerPressed turn input into network sends or
 * dialogs. Each dialog is opened through setState, which records a state number so that
 * handleAction can read the next dialog result. The payload field carries per-state data whose
 * type depends on state, so setState, handleAction and keyPressed must agree on it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main in-game screen of the isometric world: holds the world objects, scrolls the view, sends
 * user actions to MainCanvas.network and answers server packets. The state field picks what
 * handleAction does with the next dialog result.
 */
public final class GameScreen {

    /**
     * Set by keyPressed and cleared by keyReleased; update() reads these four flags each tick to
     * accelerate the scroll, and clears them while a dialog has focus.
     */
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * Low four bits of the header byte of packet 4; 0 makes update() show the cursor tile and
     * facing icon, other values hide that icon.
     */
    static int layerType = 0;
    /**
     * Dialog state read by handleAction and keyPressed; written only through setState, except
     * state 26, whose dialog is opened directly. States 24 and 27 mean payload holds a WorldObject
     * preview being placed.
     */
    private int state = 0;
    /**
     * Reused per state: a user id for the context menu (-1 for one's own profile), a message
     * index, the online toggle of the search form (0 for online only), and in placement 0 to send
     * code 17 with an inventory id or 1 to send code 36 without one.
     */
    private int selectedIndex = -1;
    /**
     * Entries are Object[]{correspondent, int[]{time, type, id}, subject, text}, appended in
     * arrival order, so index 0 is the oldest.
     */
    private Vector messages = new Vector();
    /**
     * Entries of stats and inventory are int[]{id, value}; setParam sends ids below 32768 to stats
     * and the rest to inventory.
     */
    private Vector stats = new Vector();
    Vector inventory = new Vector();
    /**
     * Written by setParam for ids 8 and 9 instead of being stored in a list.
     */
    int slot8Item = 65535, slot9Item = 65535;
    /**
     * Flipped on every showStatus call so consecutive lines of channels 0 and 1 alternate between
     * two shades.
     */
    private boolean toggleColor = false;
    /**
     * Paint order: later elements are drawn over earlier ones, and objectAtCursor searches from
     * the end so the topmost object wins.
     */
    private Vector objects = new Vector();
    /**
     * Pixel offset of the view's top-left corner in projected screen space; packet 11 and
     * centerOnSelected set it directly, update() moves it by velocity.
     */
    static int scrollX, scrollY;
    /**
     * Pixels per tick, kept within -10..10 while a key is held and decayed to zero once released.
     */
    private static int velocityX, velocityY;
    /**
     * The object the player controls; centerOnSelected and showConversation cast it to Creature,
     * so only Creatures are expected here.
     */
    static WorldObject selectedObject;
    /**
     * Absolute deadline in seconds since the epoch; 0 means no timer is running.
     */
    static int timerDeadline = 0;
    /**
     * Cursor tile under the screen centre; stays -1 until the centre first maps to non-negative
     * world coordinates, and objectAtCursor returns null while either is negative.
     */
    private static int tileX = -1, tileY = -1;
    /**
     * World pixel coordinates of the screen centre, 16 pixels per tile, recomputed each tick
     * unless the dialog layer is busy.
     */
    private static int worldX, worldY;
    /**
     * -1 when idle, otherwise the frame count 0..39 of the click pulse animation drawn by paint().
     */
    private int pulseFrame = -1;
    /**
     * World-projected pixel position of the last FIRE press, fixed at the press so the pulse stays
     * put while the view scrolls.
     */
    private int clickX;
    private int clickY;
    private CloudLayer clouds;
    public static Image smilesImage;
    static int tickCount = 0;
    private Object payload;
    /**
     * Last sound loaded for an incoming message or packet 71; non-null means the sound player must
     * be released before loading another.
     */
    private Object ringTone;
    /**
     * Direction 0..3 cycled by the '#' key; shown as icon 32 + facing, and sent as (facing + 1) %
     * 4 when interacting with an object.
     */
    private int facing = 3;
    static boolean notificationsOn = true;
    /**
     * Set whenever objects are added; update() reorders the vector and clears it.
     */
    static boolean needsSort = false;
    /**
     * Last idle facing direction sent with code 27, so the same direction is not sent twice in a
     * row.
     */
    private int lastDirection = 0;
    /**
     * Ticks since a direction key was last held; only counted while an object is selected.
     */
    private int idleTicks = 0;
    static boolean paused = false;
    /**
     * Entries are Object[]{int[]{id}, name}; static, so the constructor empties it for each new
     * screen.
     */
    private static Vector contacts = new Vector();
    /**
     * One of '*', '!' or '#' taken from the last chat line, or empty; pre-filled into the next
     * chat editor.
     */
    private String chatPrefix = new String();

    /**
     * Loads the smiley sheet used by state 15; a failed load is printed and leaves smilesImage
     * null. ImageLoader.start here pairs with ImageLoader.stop in dispose.
     */
    GameScreen() {
        // contacts is static and would otherwise keep entries from an earlier screen.
        contacts.removeAllElements();
        ImageLoader.start();
        timerDeadline = 0;
        try {
            smilesImage = Image.createImage("/img/smiles.png");
        } catch (Exception o) {
            o.printStackTrace();
        }
        // State 0 shows the plain scroll list that is the resting view of the world.
        setState(0);
    }

    /**
     * Releases the sound player only when a ringtone was loaded, then stops image loading and
     * drops the smiley sheet.
     */
    final void dispose() {
        if (ringTone != null) {
            MainCanvas.sound.release();
        }
        ImageLoader.stop();
        smilesImage = null;
    }

    /**
     * Called once per tick; synchronized with paint, keyPressed and the locked blocks of
     * handlePacket so objects is not changed while it is iterated.
     */
    final synchronized void update() {
        ++tickCount;
        // While a dialog has focus the key release may go to the dialog, so the held flags are
        // cleared here to stop the view drifting.
        if (DialogCanvas.focused) {
            upHeld = false;
            downHeld = false;
            leftHeld = false;
            rightHeld = false;
        }

        if (timerDeadline != 0) {
            System.out.println(new StringBuffer().append("Timer ").append(timerDeadline).toString());
        }
        // Once the deadline has passed, code 13 is sent with an empty body a single time; the
        // deadline is cleared even if the send throws, so a failed send is not retried.
        if (timerDeadline != 0 && (int) (System.currentTimeMillis() / 1000) > timerDeadline) {
            try {
                MainCanvas.network.send((byte) 13, new byte[0]);
            } catch (Exception o) {
            }
            timerDeadline = 0;
        }

        // A held key changes velocity by one per tick up to ±10. With no key held it decays as
        // v*8/10 with integer division: 10, 8, 6, 4, 3, 2, 1, 0, and the same in mirror for
        // negative values since Java division truncates toward zero.
        if (leftHeld) {
            if (velocityX > -10) {
                --velocityX;
            }
            idleTicks = 0;
        } else if (rightHeld) {
            if (velocityX < 10) {
                ++velocityX;
            }
            idleTicks = 0;
        } else {
            velocityX = (velocityX << 3) / 10;
        }

        if (upHeld) {
            if (velocityY > -10) {
                --velocityY;
            }
            idleTicks = 0;
        } else if (downHeld) {
            if (velocityY < 10) {
                ++velocityY;
            }
            idleTicks = 0;
        } else {
            velocityY = (velocityY << 3) / 10;
        }

        // velocityX and velocityY are added each tick, so a full-speed scroll moves 10 pixels per
        // tick on each axis.
        scrollX += velocityX;
        scrollY += velocityY;
        if (!MainCanvas.dialogs.busy) {
            // screen centre in isometric world coordinates
            int rt = 2 * scrollY;
            // Inverts the isometric projection paint() uses (screen x = worldX - worldY, screen y
            // = (worldX + worldY) / 2) at the screen centre. For a 240x320 screen with zero
            // scroll: worldX = (120 + 320) / 2 = 220, worldY = (320 - 120) / 2 = 100, giving tile
            // 13:6.
            worldX = (MainCanvas.screenWidth / 2 + MainCanvas.screenHeight + scrollX + rt) / 2;
            worldY = (MainCanvas.screenHeight - MainCanvas.screenWidth / 2 + rt - scrollX) / 2;

            // A negative coordinate would truncate toward tile 0 on division, so the previous
            // cursor tile is kept instead.
            if (worldX >= 0 && worldY >= 0) {
                tileX = worldX / 16;
                tileY = worldY / 16;
            }
            // The placement preview follows the cursor tile, with pixel position tile * 16; state
            // 27 moves its Item by moveTo instead.
            if (state == 24) {
                ((WorldObject) payload).tileX = tileX;
                ((WorldObject) payload).tileY = tileY;
                ((WorldObject) payload).posX = tileX << 4;
                ((WorldObject) payload).posY = tileY << 4;
                ((WorldObject) payload).targetRotation = -1;
            } else if (state == 27) {
                ((Item) payload).moveTo(tileX, tileY);
            }
        } else {
            // While the dialog layer is busy the cursor tile is not recomputed, so a placement
            // preview stays where it was.
            System.out.println("Wait");
        }
        // After 100 idle ticks the controlled object turns toward the cursor every tick: the
        // larger of the tile differences picks the direction, +x 0, +y 1, -x 2, -y 3, and a tie
        // picks none. For dX = 3, dY = -1 the direction is 0, sent once with code 27 as a single
        // byte.
        if (selectedObject != null) {
            if (idleTicks >= 100) {
                int rt = 2 * scrollY;
                // Same centre-of-screen formula as above, divided by 16 to a tile, but without the
                // non-negative guard.
                int dX = (MainCanvas.screenWidth / 2 + MainCanvas.screenHeight + scrollX + rt) / 2 / 16 - selectedObject.tileX;
                int dY = (MainCanvas.screenHeight - MainCanvas.screenWidth / 2 + rt - scrollX) / 2 / 16 - selectedObject.tileY;
                int idleDir = -1;
                if (Math.abs(dX) > Math.abs(dY)) {
                    if (dX > 0) {
                        idleDir = 0;
                    } else {
                        idleDir = 2;
                    }
                } else if (Math.abs(dX) < Math.abs(dY)) {
                    if (dY > 0) {
                        idleDir = 1;
                    } else {
                        idleDir = 3;
                    }
                }
                if (idleDir != -1 && idleDir != lastDirection) {
                    lastDirection = idleDir;
                    try {
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        DataIO.writeByte(bytearrayoutputstream, idleDir);
                        MainCanvas.network.send((byte) 27, bytearrayoutputstream.toByteArray());
                        bytearrayoutputstream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // idleTicks is not reset after a send, so once past 100 the check repeats each tick
            // until a direction key is pressed.
            ++idleTicks;
        }
        if (state == 1) {
            Calendar calendar = Calendar.getInstance();
            // State 1 shows a clock as hour:minute, padding only the minute, so 9:05 reads "9:05".
            MainCanvas.dialogs.setIcon(-1, -1, new StringBuffer().append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append((calendar.get(Calendar.MINUTE) < 10) ? "0" : "").append(calendar.get(Calendar.MINUTE)).toString());
        } else if (layerType == 0) {
            MainCanvas.dialogs.setIcon(-1, 32 + facing, new StringBuffer().append(tileX).append(":").append(tileY).toString());
        } else {
            MainCanvas.dialogs.setIcon(-1, -1, null);
        }

        // Objects are ticked in paint order; the placement preview is not in objects, so it is
        // ticked separately below.
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            ((WorldObject) enumeration.nextElement()).update();
        }
        if (state == 24 || state == 27) {
            ((WorldObject) payload).update();
        }

        // Reorders objects into paint order after additions. The sorted flag marks an object as
        // already placed. A swap clears the flag on the displaced object and rechecks slot i, so
        // the loop ends only when no object still needs to move.
        if (needsSort) {
            long time = System.currentTimeMillis();
            // The array mirrors the vector and every swap is applied to both, so comparisons read
            // the array while the vector keeps the same final order.
            WorldObject aobject[] = new WorldObject[objects.size()];
            objects.copyInto(aobject);
            for (int i = 0; i < objects.size(); i++) {
                WorldObject worldobject = aobject[i];
                // Objects already marked as placed, including those from earlier sorts, are
                // skipped without comparison.
                if (!worldobject.sorted) {
                    boolean swapped = false;
                    for (int j = 0; j < objects.size(); j++) {
                        if (i == j) {
                            continue;
                        }
                        WorldObject worldobject1 = aobject[j];
                        WorldObject worldobject2;
                        WorldObject worldobject3;
                        // The pair is arranged by index so that worldobject2 is always the earlier
                        // one; the test asks whether the earlier object has to be drawn after the
                        // later one.
                        if (i < j) {
                            worldobject2 = worldobject;
                            worldobject3 = worldobject1;
                        } else {
                            worldobject2 = worldobject1;
                            worldobject3 = worldobject;
                        }
                        boolean nextLayerSwap = false;
                        // Example: subtype 3 at index 0 and subtype 1 at index 1. At i = 0, j = 1
                        // the earlier subtype is higher, so they swap; slot 0 is rechecked with
                        // subtype 1 against subtype 3, finds no swap and is marked placed.
                        int curLayer = worldobject2.getSubtype();
                        int nextLayer = worldobject3.getSubtype();
                        // An object must swap when its subtype is higher. With equal subtypes
                        // below 16, the higher id moves later. With equal subtypes of 16 or
                        // more, an object whose far corner extends past the other's origin,
                        // without overlapping it, moves later, so it is drawn on top.
                        if (curLayer > nextLayer || (curLayer == nextLayer && ((curLayer < 16 && worldobject2.id > worldobject3.id) || (curLayer >= 16 && worldobject2.tileX + worldobject2.sizeX > worldobject3.tileX && worldobject2.tileY + worldobject2.sizeY > worldobject3.tileY && !(worldobject2.tileX < worldobject3.tileX + worldobject3.sizeX && worldobject2.tileY < worldobject3.tileY + worldobject3.sizeY))))) {
                            nextLayerSwap = true;
                        }
                        if (nextLayerSwap) {
                            objects.setElementAt(worldobject, j);
                            objects.setElementAt(worldobject1, i);
                            aobject[j] = worldobject;
                            aobject[i] = worldobject1;
                            swapped = true;
                            worldobject1.sorted = false;
                            // Only one swap is made per pass over slot i; the loop then restarts
                            // on the new occupant.
                            break;
                        }
                    }

                    if (swapped) {
                        i--;
                    } else {
                        worldobject.sorted = true;
                    }
                }
            }

            // The flag is cleared only after every slot has been marked placed.
            needsSort = false;
            System.out.println(new StringBuffer().append("Swap for ").append(System.currentTimeMillis() - time).append(" ").append(objects.size()).toString());
        }
    }

    /**
     * Fills a grey background, then paints objects in vector order so later ones cover earlier
     * ones.
     */
    public final synchronized void paint(Graphics g) {
        g.setFont(MainCanvas.fonts[0]);
        g.setColor(0xc0c0c0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            ((WorldObject) enumeration.nextElement()).paint(g);
        }
        // Draw tile placement indicator
        int placeX = ((tileX - tileY) << 4) - 16;
        int placeY = ((tileX + tileY) << 4) / 2;
        // The clip limits drawing to one 32x16 cell, and the sheet is offset so its sub-image at
        // 64,112 lands in that cell.
        g.setClip(placeX - scrollX, placeY - scrollY, 32, 16);
        g.drawImage(DialogCanvas.iconSheet, placeX - scrollX - 64, placeY - scrollY - 112, Graphics.LEFT | Graphics.TOP);
        // The preview is painted after the cursor so it sits on top of it.
        if (state == 24 || state == 27) {
            ((WorldObject) payload).paint(g);
        }
        // The pulse runs 40 frames and alternates every 5 frames between two 16x16 icons on row 16
        // of the sheet: frames 0-4 use x 0, frames 5-9 use x 16.
        if (pulseFrame != -1) {
            int iX = clickX - 8 - scrollX;
            int iY = clickY - 8 - scrollY;
            g.setClip(iX, iY, 16, 16);
            g.drawImage(DialogCanvas.iconSheet, iX - ((pulseFrame / 5 % 2) << 4), iY - 16, Graphics.LEFT | Graphics.TOP);
            ++pulseFrame;
            if (pulseFrame >= 40) {
                pulseFrame = -1;
            }
        }
    }

    /**
     * Decodes one packet by its code and reads its body from the stream; every path returns -1,
     * and a failure while reading is printed and swallowed so the next packet is still handled.
     */
    final int handlePacket(byte b, InputStream inputstream) {
        try {
            if (b == -1) {
                // Code -1 hands control back to the canvas state 2.
                Main.canvas.requestState(2);
                return -1;
            }
            if (b == 2) {
                String title = DataIO.readString(inputstream);
                String text = parseObjectRefs(DataIO.readLongString(inputstream));
                // An empty title is replaced with a default one; state 12 returns to the world on
                // any answer.
                MainCanvas.dialogs.showMessage(this, title.length() == 0 ? "Информация" : title, text);
                setState(12);
                return -1;
            }
            if (b == 4) {
                // Code 4 rebuilds the whole world under the lock so update() and paint() never see
                // a half-loaded list.
                synchronized (this) {
                    setState(0);
                    selectedObject = null;
                    timerDeadline = 0;
                    pulseFrame = -1;
                    // Old objects are unloaded before the vector is emptied so their resources are
                    // released.
                    for (int i = 0; i < objects.size(); ++i) {
                        ((WorldObject) objects.elementAt(i)).unload();
                    }

                    objects.removeAllElements();
                    int header = DataIO.readByte(inputstream);
                    layerType = header % 16;
                    // Layer types 0 and 1 push scrollX to Integer.MAX_VALUE so the view starts off
                    // to the side until a scroll packet or selection centres it.
                    if (layerType <= 1) {
                        scrollX = Integer.MAX_VALUE;
                    }

                    clouds = null;
                    int count = DataIO.readByte(inputstream);
                    System.out.println(new StringBuffer().append("CODE_porting.Size.CELL n = ").append(count).toString());
                    // readObject also synchronizes on this, which the same thread already holds,
                    // so the nested lock does not block.
                    for (int i2 = 0; i2 < count; ++i2) {
                        readObject(inputstream);
                    }

                    return -1;
                }
            }
            // Code 7 changes an existing object, also found inside creatures through findObject;
            // an unknown id is logged and the rest of the body is left unread.
            if (b == 7) {
                synchronized (this) {
                    int id = DataIO.readInt(inputstream);
                    WorldObject worldobject;
                    if ((worldobject = findObject(id)) == null) {
                        NetworkConnection.log(new StringBuffer().append("Not found modification ").append(id).toString());
                        return -1;
                    } else {
                        worldobject.modify(inputstream);
                    }
                    return -1;
                }
            }
            if (b == 8) {
                readObject(inputstream);
                return -1;
            }
            // Codes 9, 23, 24 and 25 change which object is controlled: mode 1 moves control, mode
            // 0 adds it, mode 2 removes it; code 24 carries a count followed by that many ids.
            if (b == 9) {
                handleControl(inputstream, 1);
                return -1;
            }
            if (b == 23) {
                handleControl(inputstream, 0);
                return -1;
            }
            if (b == 24) {
                int counter = DataIO.readByte(inputstream);
                for (int i2 = 0; i2 < counter; ++i2) {
                    handleControl(inputstream, 0);
                }
                return -1;
            }
            if (b == 25) {
                handleControl(inputstream, 2);
                return -1;
            }
            // Code 10 shows a status line whose first byte picks the colour channel in showStatus.
            if (b == 10) {
                int id = DataIO.readByte(inputstream);
                String text = parseObjectRefs(DataIO.readString(inputstream));
                System.out.println(new StringBuffer().append("CODE_TEXT ").append(id).append(" ").append(text).toString());
                showStatus(id, text);
                return -1;
            }
            if (b == 11) {
                int x = DataIO.readByte(inputstream);
                int y = DataIO.readByte(inputstream);
                System.out.println(new StringBuffer().append("Scroll ").append(x).append(" ").append(y).toString());
                // Scrolls so tile x:y is at the screen centre, using the same projection as
                // paint(). For x = y = 5: scrollX = -W/2 and scrollY = 80 - H/2.
                scrollX = 16 * (x - y) - MainCanvas.screenWidth / 2;
                scrollY = 8 * (x + y) - MainCanvas.screenHeight / 2;
                return -1;
            }
            if (b == 12) {
                // true clears the selection if the removed object was the controlled one.
                removeObject(DataIO.readInt(inputstream), true);
                return -1;
            }
            if (b == 13) {
                int seconds = DataIO.readByte(inputstream);
                if (seconds == 0) {
                    timerDeadline = 0;
                } else {
                    // The packet gives seconds from now; it is stored as an absolute second so
                    // update() can compare it with the clock. Zero cancels the timer.
                    timerDeadline = (int) (System.currentTimeMillis() / 1000) + seconds;
                }
                System.out.println(new StringBuffer().append("Timer ").append(timerDeadline).toString());
                return -1;
            }
            if (b == 14) {
                // Code 14 is a count-prefixed batch of the id/value pairs that code 15 carries one
                // at a time.
                int len = DataIO.readByte(inputstream);
                for (int i = 0; i < len; ++i) {
                    int id = DataIO.readShort(inputstream);
                    int value = DataIO.readInt(inputstream);
                    setParam(id, value);
                }
                return -1;
            }
            if (b == 15) {
                int id = DataIO.readShort(inputstream);
                int value = DataIO.readInt(inputstream);
                setParam(id, value);
                return -1;
            }
            // Code 22 opens a server dialog: kind 0 a text message, kind 1 an image, kind 2 a
            // list, kind 3 a menu, all followed by item texts.
            if (b == 22) {
                int kind = DataIO.readByte(inputstream);
                String title = DataIO.readString(inputstream);
                if (kind == 0) {
                    String text = parseObjectRefs(DataIO.readLongString(inputstream));
                    MainCanvas.dialogs.showMessage(this, title, text);
                } else if (kind == 1) {
                    int length = DataIO.readShort(inputstream);
                    byte[] bytes = DataIO.readBytes(inputstream, length);
                    MainCanvas.dialogs.showImage(this, Image.createImage(bytes, 0, length), -1, 4);
                }
                // The item texts are read for every kind so the stream stays aligned, even when
                // only kinds 2 and 3 show them at once.
                int dialogItems = DataIO.readByte(inputstream);
                String[] dialogItemsText = new String[dialogItems];
                for (int i2 = 0; i2 < dialogItems; ++i2) {
                    dialogItemsText[i2] = parseObjectRefs(DataIO.readLongString(inputstream));
                }

                // Kind 2 lists the items and keeps the following action names in payload; picking
                // a row in state 2 then opens those actions as a second menu.
                if (kind == 2) {
                    int[] dialogItemsFlags = new int[dialogItems];
                    for (int i3 = 0; i3 < dialogItems; ++i3) {
                        dialogItemsFlags[i3] = 5;
                    }
                    MainCanvas.dialogs.showTextItems(this, title, dialogItemsFlags, dialogItemsText, 6);
                    int length = DataIO.readByte(inputstream);
                    String[] actions = new String[length];
                    for (int i = 0; i < length; ++i) {
                        actions[i] = DataIO.readString(inputstream);
                    }
                    payload = actions;
                    setState(2);
                } else if (kind == 3) {
                    // showMenu chooses state 2 or 3 depending on whether any item spans several
                    // lines.
                    showMenu(title, dialogItemsText);
                } else {
                    // For kinds 0 and 1 the items wait in payload and appear as an action menu
                    // once the message or image is closed.
                    payload = dialogItemsText;
                    setState(2);
                }
                return -1;
            }
            if (b == 30) {
                byte[] bytes = DataIO.readBytes(inputstream, DataIO.readShort(inputstream));
                ImageLoader.onDataReceived(bytes);
                return -1;
            }
            if (b == 34) {
                // The leading string of code 34 is read only to skip it.
                DataIO.readString(inputstream);
                int length = DataIO.readShort(inputstream);
                byte[] bytes = DataIO.readBytes(inputstream, length);
                MainCanvas.dialogs.showImage(this, Image.createImage(bytes, 0, length), -1, 4);
                setState(12);
                return -1;
            }
            if (b == 36) {
                // Starts placement of the given item; selectedIndex 1 makes FIRE send code 36
                // without an inventory id.
                createObject(DataIO.readShort(inputstream));
                selectedIndex = 1;
                return -1;
            }
            if (b == 39) {
                int count = DataIO.readShort(inputstream);
                NetworkConnection.log(new StringBuffer().append("Got contacts ").append(count).toString());
                // Contacts are appended as received; hasContact and the removal in state 11 match
                // the first entry with the same id.
                for (int i = 0; i < count; ++i) {
                    int id = DataIO.readInt(inputstream);
                    String name = DataIO.readString(inputstream);
                    NetworkConnection.log(new StringBuffer().append("Got contact ").append(id).append(" ").append(name).toString());
                    contacts.addElement(new Object[] {
                            new int[] {
                                id
                            }, name
                    });
                }
                return -1;
            }
            if (b == 64) {
                int id = DataIO.readInt(inputstream);
                int type = DataIO.readByte(inputstream);
                String from = DataIO.readString(inputstream);
                // The packet gives the message age in seconds; subtracting it from now gives the
                // absolute time that showConversation formats.
                int time = (int) (System.currentTimeMillis() / 1000) - DataIO.readInt(inputstream);
                String subject = DataIO.readString(inputstream);
                String text = DataIO.readLongString(inputstream);
                // Message record layout: {correspondent, {time, type, id}, subject, text}. Type
                // 1 is an unread incoming message and type 2 is one sent from this device.
                messages.addElement(new Object[] {
                        from, new int[] {
                            time, type, id
                        }
                        ,
                        subject, text
                });
                // Only unread incoming messages ring and produce a status line on channel 2.
                if (type == 1) {
                    if (ringTone != null) {
                        MainCanvas.sound.release();
                    }
                    ringTone = MainCanvas.sound.loadSound("ring");
                    SoundPlayer.play(ringTone, false);
                    showStatus(2, new StringBuffer().append(from).append(": ").append(subject).toString());
                }
                return -1;
            }
            if (b == 67) {
                int count = DataIO.readByte(inputstream);
                // An empty result shows a status line and returns to the world instead of opening
                // an empty list.
                if (count == 0) {
                    showStatus(16, "Никого не найдено");
                    setState(0);
                } else {
                    int[] ids = new int[count];
                    String[] names = new String[count];
                    int[] types = new int[count];
                    for (int i = 0; i < count; ++i) {
                        ids[i] = DataIO.readInt(inputstream);
                        names[i] = DataIO.readString(inputstream);
                        types[i] = 5;
                        System.out.println(new StringBuffer().append("userList").append(ids[i]).append(" ").append(names[i]).toString());
                    }

                    // payload {ids, names} lets state 6 map the chosen row back to a user id.
                    payload = new Object[] {
                        ids, names
                    };
                    MainCanvas.dialogs.showTextItems(this, new StringBuffer().append("Поиск (").append(count).append(")").toString(), types, names, 6);
                    setState(6);
                }
                return -1;
            }
            if (b == 71) {
                int len = DataIO.readShort(inputstream);
                System.out.println(new StringBuffer().append("Len ").append(len).toString());
                byte[] bytes = DataIO.readBytes(inputstream, len);

                // Any previous ringtone is released before the received sound bytes are loaded and
                // played.
                if (ringTone != null) {
                    MainCanvas.sound.release();
                }
                ringTone = MainCanvas.sound.loadSoundBytes(bytes);
                SoundPlayer.play(ringTone, false);
                return -1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
        return -1;
    }

    /**
     * Receives the result of the dialog opened by setState: j is the chosen row or cell and k the
     * outcome, where the code treats 0 as confirm, -1 as cancel and -2/-3 as the toggles of the
     * search form. The meaning of both depends on state.
     */
    final void handleAction(int j, int k) {
        // Mode 4 is the chat line editor and is handled before any state, so chat works whatever
        // dialog state is recorded.
        if (MainCanvas.dialogs.mode == 4) {
            String s = MainCanvas.dialogs.getItemText(0);
            if (s.length() == 0) {
                return;
            }

            // A leading '*', '!' or '#' is remembered and offered as the start of the next chat
            // line; any other text clears it.
            if (s.charAt(0) == '*' || s.charAt(0) == '!' || s.charAt(0) == '#') {
                chatPrefix = s.substring(0, 1);
            } else {
                chatPrefix = "";
            }

            // Lines starting with '/' are local commands and are never sent; an unknown command
            // only prints a status line.
            if (s.charAt(0) == '/') {
                if (s.equals("/w")) {
                    if (selectedObject != null) {
                        centerOnSelected();
                    }
                } else if (s.equals("/n")) {
                    notificationsOn = !notificationsOn;
                } else if (s.equals("/0")) {
                    keyPressed('0');
                } else if (s.equals("/#")) {
                    keyPressed('#');
                } else {
                    showStatus(16, "Unknown command");
                }
                return;
            }

            // Ordinary lines, prefix included, go out with code 10.
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataIO.writeString(bytearrayoutputstream, s);
                MainCanvas.network.send((byte) 10, bytearrayoutputstream.toByteArray());
                bytearrayoutputstream.close();
                System.out.println("Send text");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // State 1 is the main menu grid. Cells 3, 8 and 10 only send a request and, like any
        // unmatched cell or a cancel, fall through to the world; the others open their own dialog
        // and return.
        if (state == 1) {
            if (k == 0) {
                if (j == 0) {
                    setState(14);
                    return;
                } else if (j == 1) {
                    setState(30);
                    return;
                } else if (j == 2) {
                    setState(16);
                    return;
                } else if (j == 3) {
                    try {
                        MainCanvas.network.send((byte) 28, new byte[0]);
                    } catch (Exception o) {
                    }
                } else if (j == 4) {
                    setState(0);
                    // Cell 4 returns to the world and gives the chat dialog focus.
                    DialogCanvas.focused = true;
                    return;
                } else if (j == 5) {
                    showContextMenu(-1, "Профиль", false);
                    return;
                } else if (j == 6) {
                    // The search form starts with the online toggle set to "yes".
                    selectedIndex = 0;
                    setState(5);
                    return;
                } else if (j == 7) {
                    Main.canvas.requestState(1);
                    return;
                } else if (j == 8) {
                    try {
                        MainCanvas.network.send((byte) 68, new byte[] { 0 });
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } else if (j == 9) {
                    setState(29);
                    return;
                } else if (j == 10) {
                    try {
                        MainCanvas.network.send((byte) 29, new byte[0]);
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                } else if (j == 11) {
                    setState(15);
                    return;
                }
            }
            setState(0);
            return;
        }
        // State 2 runs in two passes. While payload is a String[] it holds pending action names:
        // in list mode 0 the chosen row is kept as int[]{row} and the actions are shown.
        if (state == 2) {
            if (payload instanceof String[]) {
                String[] array = (String[]) payload;
                if (MainCanvas.dialogs.mode == 0) {
                    payload = new int[] {
                        j
                    };
                } else {
                    payload = null;
                }
                showMenu("Действие", array);
                return;
            }
            try {
                // Second pass: after a list row, sends {2, row, action}; otherwise {0, choice},
                // with 255 for a cancel. For row 1 and action 2 the bytes are 2, 1, 2.
                if (k == 0 && payload instanceof int[]) {
                    MainCanvas.network.send((byte) 22, new byte[] {
                        0x02, (byte) ((int[]) payload)[0], (byte) j
                    });
                } else {
                    MainCanvas.network.send((byte) 22, new byte[] {
                        0x00, (byte) ((k == -1) ? 255 : j)
                    });
                }
            } catch (Exception ex4) {
            }
            payload = null;
            setState(0);
            return;
        }
        // State 3 returns the edited texts of every item as {1, count, texts...}; a cancel sends
        // {1, 0}.
        if (state == 3) {
            try {
                ByteArrayOutputStream bytearrayoutputstream2 = new ByteArrayOutputStream();
                DataIO.writeByte(bytearrayoutputstream2, 1);
                if (k == -1) {
                    DataIO.writeByte(bytearrayoutputstream2, 0);
                } else {
                    int length = MainCanvas.dialogs.items.length;
                    DataIO.writeByte(bytearrayoutputstream2, length);
                    for (int i = 0; i < length; i++) {
                        DataIO.writeLongString(bytearrayoutputstream2, MainCanvas.dialogs.getItemText(i));
                    }

                }
                MainCanvas.network.send((byte) 22, bytearrayoutputstream2.toByteArray());
                bytearrayoutputstream2.close();
            } catch (Exception ex5) {
            }
            setState(0);
            return;
        }
        if (state == 5) {
            if (k == 0) {
                try {
                    ByteArrayOutputStream b5 = new ByteArrayOutputStream();
                    DataIO.writeString(b5, MainCanvas.dialogs.getItemText(0));
                    // Sends 1 when the online toggle is on (selectedIndex 0) and 0 otherwise.
                    DataIO.writeByte(b5, 1 - selectedIndex);
                    MainCanvas.network.send((byte) 67, b5.toByteArray());
                    b5.close();
                } catch (Exception ex6) {
                }
                setState(0);
                return;
            }
            if (k == -1) {
                setState(0);
                return;
            }
            // The toggles redraw the form; setState(5) keeps the typed text and focus because
            // state is still 5 when it runs.
            if (k == -3) {
                selectedIndex = 0;
            } else if (k == -2) {
                selectedIndex = 1;
            }
            setState(5);
            return;
        }
        // A chosen search result opens its user's context menu; other outcomes leave the list
        // open.
        if (state == 6) {
            if (k == 0) {
                Object[] contact = (Object[]) payload;
                showContextMenu(((int[]) contact[0])[j], ((String[]) contact[1])[j], hasContact(((int[]) contact[0])[j]));
                return;
            }
            if (k == -1) {
                setState(0);
                return;
            }

        } else if (state == 11) {
            if (k == 0) {
                if (j == 0) {
                    // On the own-profile menu row 0 opens the file browser from the roots; on
                    // another user's menu it composes a message to that name.
                    if (selectedIndex == -1) {
                        payload = null;
                        setState(21);
                        return;
                    }
                    showComposeDialog((String) ((Object[]) payload)[1], "");
                    return;
                }
                if (j == 3 && selectedIndex != -1) {
                    setState(28);
                    return;
                }
                // Row 4 for another user toggles the contact: code 37 and a local append when not
                // a contact, code 38 and removal of the first matching entry when it is.
                if (j == 4 && selectedIndex != -1) {
                    int i = ((int[]) ((Object[]) payload)[0])[0];
                    try {
                        ByteArrayOutputStream b7;
                        DataIO.writeInt(b7 = new ByteArrayOutputStream(), selectedIndex);
                        MainCanvas.network.send((i == 0) ? (byte) 37 : (byte) 38, b7.toByteArray());
                        b7.close();
                        if (i != 0) {
                            int i2 = 0;
                            Enumeration enumeration = contacts.elements();
                            while (enumeration.hasMoreElements()) {
                                Object[] e = (Object[]) enumeration.nextElement();
                                if (((int[]) e[0])[0] == selectedIndex) {
                                    contacts.removeElementAt(i2);
                                    break;
                                }
                                i2++;
                            }
                        } else {
                            contacts.addElement(new Object[] {
                                new int[] {
                                    selectedIndex
                                }, ((Object[]) payload)[1]
                            });
                        }
                    } catch (Exception _ex) { }
                    setState(0);
                    return;
                }
                // The complaint form is shown directly and state is set without setState, since
                // setState has no case for 26.
                if (j == 5 && selectedIndex != -1) {
                    MainCanvas.dialogs.showTextItems(this, new StringBuffer().append("Жаловаться (").append((String) ((Object[]) payload)[1]).append(")").toString(), new int[] {
                        1
                    }, new String[] {
                        "Причина\n"
                    }, 6);
                    state = 26;
                    return;
                }
                // The remaining rows send one request: on the own profile rows 3 and 4 send codes
                // 69 and 72 with an empty body; rows 1 and 2 send codes 32 and 33 with the id,
                // which is -1 for one's own profile.
                try {
                    ByteArrayOutputStream bytearrayoutputstream8 = new ByteArrayOutputStream();
                    byte n;
                    if (j == 3) {
                        n = (byte) 69;
                    } else if (j == 4) {
                        n = (byte) 72;
                    } else {
                        DataIO.writeInt(bytearrayoutputstream8, selectedIndex);
                        n = (j == 1) ? (byte) 32 : (byte) 33;
                    }
                    MainCanvas.network.send(n, bytearrayoutputstream8.toByteArray());
                    bytearrayoutputstream8.close();
                } catch (Exception _ex) { }
                setState(0);
                return;
            }
            if (k == -1) {
                setState(0);
                return;
            }

        } else if (state == 12) {
            setState(0);
            return;
        } else if (state == 14) {
            if (k == -1) {
                setState(0);
                return;
            }
            System.out.println(new StringBuffer().append("inventory ").append(j & 0xf).toString());
            // Kind 1 is a worn item: sends operation 3 with slot (j >> 8) + 8, so j = 0x201 takes
            // off slot 10. State is kept so the dialog stays open.
            if ((j & 0xf) == 1) {
                try {
                    System.out.println(new StringBuffer().append("Send inventory command take off ").append((j >> 8) + 8).toString());
                    ByteArrayOutputStream b8;
                    DataIO.writeByte(b8 = new ByteArrayOutputStream(), 3);
                    DataIO.writeShort(b8, (j >> 8) + 8);
                    MainCanvas.network.send((byte) 17, b8.toByteArray());
                    b8.close();
                    return;

                } catch (Exception ex10) {
                    ex10.printStackTrace();
                    return;
                }
            }
            if ((j & 0xf) == 3) {
                int[] inv = (int[]) inventory.elementAt(j >> 8);
                System.out.println(new StringBuffer().append("Inventory ").append(inv[0]).append(" ").append(inv[1]).toString());
                // Choice 0 on an id in 60160..60415 or 60672..61439 starts placement instead of a
                // request; selectedIndex 0 makes FIRE send code 17 with operation 8 and the id.
                if (MainCanvas.dialogs.choice == 0 && (inv[0] >= 60160 && inv[0] < 60416 || inv[0] >= 60672 && inv[0] < 61440)) {
                    createObject(inv[0]);
                    selectedIndex = 0;
                    return;

                }
                try {
                    System.out.println("Send inventory command");
                    ByteArrayOutputStream b9;
                    DataIO.writeByte(b9 = new ByteArrayOutputStream(), MainCanvas.dialogs.choice);
                    DataIO.writeShort(b9, inv[0]);
                    System.out.println(new StringBuffer().append("inventoryAction ").append(MainCanvas.dialogs.choice).toString());
                    // Choices 0 and 2 also carry the quantity from the dialog; choice 1 keeps the
                    // inventory dialog open.
                    if (MainCanvas.dialogs.choice == 0 || MainCanvas.dialogs.choice == 2) {
                        DataIO.writeShort(b9, MainCanvas.dialogs.quantity);
                    }
                    MainCanvas.network.send((byte) 17, b9.toByteArray());
                    b9.close();
                } catch (Exception ex11) {
                    ex11.printStackTrace();
                }
                if (MainCanvas.dialogs.choice != 1) {
                    setState(0);
                }
                return;

            }
        } else if (state == 15) {
            if (k == 0) {
                try {
                    // The chosen smiley cell index is sent as a single byte.
                    MainCanvas.network.send((byte) 16, new byte[] {
                        (byte) j
                    });
                } catch (Exception o) {
                }
            }
            setState(0);
            return;

        } else if (state == 16) {
            if (k == 0) {
                if (j == 0) {
                    showComposeDialog("", "");
                } else {
                    // The mail list shows the newest message first after row 0, so row j maps to
                    // index size - j: with 3 messages row 1 is index 2.
                    showConversation(messages.size() - j);
                }
                return;

            }
            setState(0);
            return;

        } else if (state == 17) {
            if (k == 0) {
                // All three fields must be filled; otherwise the form stays open.
                if (MainCanvas.dialogs.getItemText(0).length() == 0 || MainCanvas.dialogs.getItemText(1).length() == 0 || MainCanvas.dialogs.getItemText(2).length() == 0) {
                    return;

                }
                try {
                    ByteArrayOutputStream b10;
                    DataIO.writeString(b10 = new ByteArrayOutputStream(), MainCanvas.dialogs.getItemText(0));
                    DataIO.writeString(b10, MainCanvas.dialogs.getItemText(1));
                    DataIO.writeLongString(b10, MainCanvas.dialogs.getItemText(2));
                    MainCanvas.network.send((byte) 64, b10.toByteArray());
                    b10.close();
                    // A local copy is kept as type 2 with id -1 so it appears in the mail list and
                    // conversations.
                    messages.addElement(new Object[] {
                        MainCanvas.dialogs.getItemText(0), new int[] {
                            (int) (System.currentTimeMillis() / 1000), 2, -1
                        }
                        , MainCanvas.dialogs.getItemText(1), MainCanvas.dialogs.getItemText(2)
                    });
                } catch (Exception ex12) {
                    ex12.printStackTrace();
                }
            }
            setState(0);
            return;

        } else if (state == 18) {
            if (k == -1) {
                setState(0);
                return;

            }
            // Any confirmed result in the conversation view opens the reply/delete menu of state
            // 19.
            setState(19);
            return;

        } else if (state == 19) {
            if (k == -1) {
                setState(0);
                return;

            }
            if (j == 0) {
                Object[] message = (Object[]) messages.elementAt(selectedIndex);
                // Replies reuse the correspondent and subject of the message opened by
                // showConversation.
                showComposeDialog((String) message[0], (String) message[2]);
                setState(17);
                return;

            }
            if (j == 1) {
                try {
                    Object[] message2 = (Object[]) messages.elementAt(selectedIndex);
                    int[] info = (int[]) message2[1];
                    ByteArrayOutputStream b13;
                    // Deletion sends the stored server id with code 65 before the local entry is
                    // removed.
                    DataIO.writeInt(b13 = new ByteArrayOutputStream(), info[2]);
                    MainCanvas.network.send((byte) 65, b13.toByteArray());
                    messages.removeElementAt(selectedIndex);
                    b13.close();
                } catch (Exception ex13) {
                    ex13.printStackTrace();
                }
                setState(0);
                return;

            }
            if (j == 2) {
                try {
                    // Removes the selectedIndex oldest messages, one at a time from index 0,
                    // sending code 65 for each; with selectedIndex 3 indices 0, 1 and 2 go.
                    for (int i = selectedIndex; i > 0; --i) {
                        Object[] message3 = (Object[]) messages.elementAt(0);
                        int[] info2 = (int[]) message3[1];
                        ByteArrayOutputStream b14;
                        DataIO.writeInt(b14 = new ByteArrayOutputStream(), info2[2]);
                        MainCanvas.network.send((byte) 65, b14.toByteArray());
                        messages.removeElementAt(0);
                        b14.close();
                    }

                } catch (Exception ex14) {
                    ex14.printStackTrace();
                }
                setState(0);
                return;

            }
        } else if (state == 21) {
            if (k == -1) {
                setState(0);
                return;

            }
            Object[] listing = (Object[]) payload;
            Vector vector = (Vector) listing[0];
            String folder;
            if ((folder = (String) listing[1]).length() == 0) {
                folder = "file:///";
            }
            String name;
            if ((name = (String) vector.elementAt(j)).equals("..")) {
                String parent;
                if ((parent = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1)).equals("file:///")) {
                    payload = null;
                }
                folder = parent;
            } else {
                try {
                    // Names ending in '/' are folders and are appended to the path; any other name
                    // is read whole into memory.
                    if (!name.endsWith("/")) {
                        FileConnection fileconnection;
                        InputStream in = (fileconnection = (FileConnection) Connector.open(new StringBuffer().append(folder).append(name).toString(), Connector.READ)).openInputStream();
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            data.write(buffer, 0, read);
                        }
                        in.close();
                        fileconnection.close();

                        // Files of 61440 bytes or more are refused with a status line and the
                        // listing stays open.
                        if (data.size() >= 61440) {
                            showStatus(16, "Размер слишком велик");
                            return;

                        }
                        payload = data.toByteArray();
                        data.close();
                        setState(22);
                        return;

                    }
                } catch (Exception exception) {
                    // A file that cannot be read leaves the folder listed as it is.
                    showStatus(16, exception.getMessage());
                    return;
                }
                folder = new StringBuffer().append(folder).append(name).toString();
            }
            // The folder is written back into payload so setState(21) lists it.
            listing[1] = folder;
            setState(21);
            return;

        } else if (state == 22) {
            if (k == 0) {
                // The photo needs a non-empty title; code 66 then carries the title, the byte
                // count and the bytes.
                if (MainCanvas.dialogs.getItemText(0).length() == 0) {
                    return;

                }
                try {
                    ByteArrayOutputStream b15;
                    DataIO.writeString(b15 = new ByteArrayOutputStream(), MainCanvas.dialogs.getItemText(0));
                    DataIO.writeShort(b15, ((byte[]) payload).length);
                    b15.write((byte[]) payload);
                    MainCanvas.network.send((byte) 66, b15.toByteArray());
                    b15.close();
                } catch (Exception ex15) {
                    ex15.printStackTrace();
                }
                payload = null;
            }
            setState(0);
            return;

        } else if (state == 23) {
            // payload holds one value per row, sent as a single byte with code 68.
            if (payload != null && k == 0) {
                try {
                    MainCanvas.network.send((byte) 68, new byte[] {
                        (byte) ((int[]) payload)[j]
                    });
                } catch (Exception ex16) {
                    ex16.printStackTrace();
                }

            }
            setState(0);
            return;

        } else if (state == 26) {
            if (k == 0) {
                // A complaint reason shorter than three characters keeps the form open.
                if (MainCanvas.dialogs.getItemText(0).length() < 3) {
                    return;
                }
                try {
                    ByteArrayOutputStream b18;
                    DataIO.writeInt(b18 = new ByteArrayOutputStream(), selectedIndex);
                    DataIO.writeString(b18, MainCanvas.dialogs.getItemText(0));
                    MainCanvas.network.send((byte) 35, b18.toByteArray());
                    b18.close();
                } catch (Exception _ex) { }
                setState(0);
                return;
            }
            if (k == -1) {
                setState(0);
                return;
            }

        } else if (state == 29) {
            setState(0);
            return;

        } else if (state == 30) {
            if (k == -1) {
                setState(0);
                return;

            }
            // Rows follow the order of contacts, as built by setState(30).
            Object[] contact3 = (Object[]) contacts.elementAt(j);
            showContextMenu(((int[]) contact3[0])[0], (String) contact3[1], true);
            return;

        } else if (state == 28) {
            if (k == -1) {
                setState(0);
                return;

            }
            // As in state 14, the bits from 8 up give the inventory index; the gift is sent as
            // operation 12 with the item id and the recipient's id.
            int index = j >> 8;
            int[] item = (int[]) inventory.elementAt(index);
            try {
                System.out.println(new StringBuffer().append("Send inventory command present ").append(index + 8).toString());
                ByteArrayOutputStream b17;
                DataIO.writeByte(b17 = new ByteArrayOutputStream(), 12);
                DataIO.writeShort(b17, item[0]);
                DataIO.writeInt(b17, selectedIndex);
                MainCanvas.network.send((byte) 17, b17.toByteArray());
                b17.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            setState(0);
            return;
        }
    }

    /**
     * State-0 hotkeys are handled first; then soft keys, directions and FIRE are handled by game
     * action, so a key can both act here and fall through to the later checks.
     */
    public final synchronized void keyPressed(int i) {
        System.out.println(new StringBuffer().append("keyPressed ").append(state).append(" ").append(i).toString());
        if (state == 0) {
            if (i == Canvas.KEY_NUM1) {
                setState(15);
                return;
            }
            if (i == Canvas.KEY_NUM3) {
                DialogCanvas.focused = true;
                return;
            }
            if (i == Canvas.KEY_NUM7) {
                int j = 0;
                Enumeration enumeration = messages.elements();
                while (enumeration.hasMoreElements()) {
                    Object[] message = (Object[]) enumeration.nextElement();
                    // Key 7 opens the conversation of the oldest unread incoming message (type 1),
                    // if there is one.
                    if (((int[]) message[1])[1] == 1) {
                        showConversation(j);
                        break;
                    }
                    j++;
                }
            } else if (i == '#') {
                // '#' cycles facing through 0..3.
                facing = (facing + 1) % 4;
                return;
            }
        }
        int j = -1;
        try {
            j = Main.canvas.getGameAction(i);
        } catch (Exception ex) {
            System.out.println("Cannot get gameAction.");
        }
        if (i == MainCanvas.softKeyLeft) {
            // The left soft key cancels a placement and unloads its preview; otherwise it opens
            // the main menu.
            if (state == 24 || state == 27) {
                setState(0);
                ((WorldObject) payload).unload();
                payload = null;
            } else {
                setState(1);
            }
        } else if (i == MainCanvas.softKeyRight) {
            // The right soft key rotates a preview in state 24, does nothing in state 27, and
            // otherwise opens the chat editor filled with the remembered prefix.
            if (state == 24) {
                ((WorldObject) payload).rotate();
            } else if (state != 27) {
                MainCanvas.dialogs.editText(chatPrefix);
            }
        }
        // Directions only set held flags; update() turns them into velocity each tick.
        if (j == Canvas.UP) {
            upHeld = true;
            return;
        }
        if (j == Canvas.DOWN) {
            downHeld = true;
            return;
        }
        if (j == Canvas.LEFT) {
            leftHeld = true;
            return;
        }
        if (j == Canvas.RIGHT) {
            rightHeld = true;
            return;
        }
        if (j == Canvas.FIRE) {
            // The pulse is anchored to the world-projected screen centre at the moment of the
            // press.
            pulseFrame = 0;
            clickX = scrollX + MainCanvas.screenWidth / 2;
            clickY = scrollY + MainCanvas.screenHeight / 2;
            if (state == 24 || state == 27) {
                // Types 8 and 9 need a second step: the first FIRE switches to state 27, where the
                // Item is moved with moveTo, and the next FIRE sends it.
                if (state == 24 && (((WorldObject) payload).objectType == 8 || ((WorldObject) payload).objectType == 9)) {
                    pulseFrame = -1;
                    setState(27);
                    return;

                }
                System.out.println(new StringBuffer().append("Inventory ").append(((WorldObject) payload).imageIndex).toString());
                try {
                    ByteArrayOutputStream bytearrayoutputstream3 = new ByteArrayOutputStream();
                    int inventoryId;
                    if (state == 24) {
                        // Rebuilds the inventory id from the object's image index plus a base for
                        // its type. For example, type 11 with imageIndex 5 gives 61184 + 5 = 61189.
                        inventoryId = ((WorldObject) payload).imageIndex + ((((WorldObject) payload).objectType == 14) ? 61312 : (((WorldObject) payload).objectType == 11) ? 61184 : 60160);
                    } else {
                        // In state 27 type 8 adds 60672 and other types 60928; type 8 with
                        // imageIndex 3 gives 60675.
                        inventoryId = ((WorldObject) payload).imageIndex + ((((WorldObject) payload).objectType == 8) ? 60672 : 60928);
                    }
                    // selectedIndex 0 means the object came from the inventory, so code 17 is
                    // prefixed with operation 8 and the inventory id; otherwise code 36 is sent
                    // with the position only.
                    if (selectedIndex == 0) {
                        DataIO.writeByte(bytearrayoutputstream3, 8);
                        DataIO.writeShort(bytearrayoutputstream3, inventoryId);
                    }
                    DataIO.writeShort(bytearrayoutputstream3, ((WorldObject) payload).tileX);
                    DataIO.writeShort(bytearrayoutputstream3, ((WorldObject) payload).tileY);
                    // Creatures send their rotation; other objects send the low byte of flags, and
                    // a type-8 Item in state 27 adds the high byte.
                    if (payload instanceof Creature) {
                        DataIO.writeByte(bytearrayoutputstream3, ((WorldObject) payload).rotation);
                    } else {
                        DataIO.writeByte(bytearrayoutputstream3, ((WorldObject) payload).flags & 0xff);
                    }
                    if (state == 27 && ((WorldObject) payload).objectType == 8) {
                        DataIO.writeByte(bytearrayoutputstream3, ((WorldObject) payload).flags >> 8);
                    }
                    MainCanvas.network.send((selectedIndex == 0) ? (byte) 17 : (byte) 36, bytearrayoutputstream3.toByteArray());
                    bytearrayoutputstream3.close();
                } catch (Exception ex22) {
                    ex22.printStackTrace();
                }
                setState(0);
                ((WorldObject) payload).unload();
                payload = null;
                return;

            } else {
                WorldObject worldobject;
                if ((worldobject = objectAtCursor()) == null) {
                    return;

                }
                System.out.println(new StringBuffer().append("Obj ").append(worldobject.objectType).toString());
                // An object under the cursor that is not controlled and is not the selection gets
                // an interaction; a controlled object becomes the selection instead.
                if (!worldobject.controlled) {
                    if (worldobject != selectedObject) {
                        // A type-128 creature with a label not starting with '#' opens its user
                        // menu, but only while facing is 1 or 3.
                        if (worldobject.objectType == 128 && ((Creature) worldobject).label.length() != 0 && ((Creature) worldobject).label.charAt(0) != '#' && (facing == 1 || facing == 3)) {
                            showContextMenu(((Creature) worldobject).id, ((Creature) worldobject).label, hasContact(((Creature) worldobject).id));
                            return;

                        }
                        try {
                            // Type-8 Items with a variant other than 255 send the cursor tile with
                            // code 5; everything else sends (facing + 1) % 4 and the object id
                            // with code 6.
                            if (worldobject.objectType != 8 || ((Item) worldobject).variant == 255) {
                                ByteArrayOutputStream bytearrayoutputstream5;
                                DataIO.writeByte(bytearrayoutputstream5 = new ByteArrayOutputStream(), (facing + 1) % 4);
                                DataIO.writeInt(bytearrayoutputstream5, worldobject.id);
                                MainCanvas.network.send((byte) 6, bytearrayoutputstream5.toByteArray());
                                bytearrayoutputstream5.close();
                            } else {
                                try {
                                    ByteArrayOutputStream bytearrayoutputstream6;
                                    DataIO.writeShort(bytearrayoutputstream6 = new ByteArrayOutputStream(), tileX);
                                    DataIO.writeShort(bytearrayoutputstream6, tileY);
                                    MainCanvas.network.send((byte) 5, bytearrayoutputstream6.toByteArray());
                                    bytearrayoutputstream6.close();
                                } catch (Exception o) { }
                            }
                        } catch (Exception exception) {
                        }
                        return;

                    }
                } else {
                    selectedObject = worldobject;
                }
            }
        } else if (i == Canvas.KEY_NUM0) {
            try {
                MainCanvas.network.send((byte) 20, new byte[0]);
            } catch (Exception exception2) {
                return;
            }
        }
    }

    /**
     * Static because it touches only the static held flags; keys that are not directions are
     * ignored.
     */
    static void keyReleased(int i) {
        int j = -1;
        try {
            j = Main.canvas.getGameAction(i);
        } catch (Exception ex) {
            System.out.println("Cannot get gameAction.");
        }
        if (j == Canvas.UP) {
            upHeld = false;
        } else if (j == Canvas.DOWN) {
            downHeld = false;
        } else if (j == Canvas.LEFT) {
            leftHeld = false;
        } else if (j == Canvas.RIGHT) {
            rightHeld = false;
        }
    }

    /**
     * Maps touch regions to keys: a 16-pixel square at the left edge (rows 16..31) is '#', the
     * bottom 16 pixels are the soft keys by half, then top and bottom quarters are 2 and 8, left
     * and right quarters 4 and 6, and the centre 5. On a 240x320 screen a touch at y 50 is key 2.
     */
    final void pointerPressed(int i, int j) {
        System.out.println(new StringBuffer().append("y ").append(j).append(" ").append(MainCanvas.screenHeight).toString());
        if (i < 16 && j >= 16 && j < 32) {
            keyPressed(Canvas.KEY_POUND);
        } else if (j > MainCanvas.screenHeight - 16) {
            if (i < MainCanvas.screenWidth / 2) {
                keyPressed(MainCanvas.softKeyLeft);
            } else {
                keyPressed(MainCanvas.softKeyRight);
            }
        } else if (j < MainCanvas.screenHeight / 4) {
            keyPressed(Canvas.KEY_NUM2);
        } else if (j >= 3 * MainCanvas.screenHeight / 4) {
            keyPressed(Canvas.KEY_NUM8);
        } else if (i < MainCanvas.screenWidth / 4) {
            keyPressed(Canvas.KEY_NUM4);
        } else if (i >= 3 * MainCanvas.screenWidth / 4) {
            keyPressed(Canvas.KEY_NUM6);
        } else {
            keyPressed(Canvas.KEY_NUM5);
        }
    }

    /**
     * Clears whatever direction flags keys 2, 8, 4, 6 and 5 may have set, for input that gives no
     * matching key release.
     */
    final void releaseKeys() {
        keyReleased(Canvas.KEY_NUM2);
        keyReleased(Canvas.KEY_NUM8);
        keyReleased(Canvas.KEY_NUM4);
        keyReleased(Canvas.KEY_NUM6);
        keyReleased(Canvas.KEY_NUM5);
    }

    /**
     * Shows the dialog for state i and records it at the end, so a case can still read the old
     * state. The loop lets a case fall back to state 0 with continue.
     */
    private void setState(int i) {
        try {
            while (true) {
                // The world view and the placement state share the plain scroll list.
                if (i == 0 || i == 24) {
                    MainCanvas.dialogs.showScrollList(1);
                    break;
                } else if (i == 1) {
                    Image image = Image.createImage("/img/menu.png");
                    MainCanvas.dialogs.showImageGrid(this, image, 16);
                    MainCanvas.dialogs.setSelected(4);
                    break;
                } else if (i == 5) {
                    int selected = -1;
                    String findText = null;
                    // Re-entering state 5 from itself keeps the typed text and the focused field;
                    // entering from elsewhere starts empty.
                    if (state == 5) {
                        selected = MainCanvas.dialogs.selected;
                        findText = MainCanvas.dialogs.getItemText(0);
                    }
                    MainCanvas.dialogs.showTextItems(this, "Поиск", new int[] {
                        1, 3
                    }, new String[] {
                        new StringBuffer().append("Ключевые слова\n").append((findText == null) ? "" : findText).toString(), new StringBuffer().append("Онлайн\n").append((selectedIndex == 0) ? "да" : "не важно").toString()
                    }, 6);
                    if (selected != -1) {
                        MainCanvas.dialogs.setSelected(selected);
                    }
                    break;
                } else if (i == 14) {
                    MainCanvas.dialogs.showChoice(this, false);
                    break;
                } else if (i == 15) {
                    MainCanvas.dialogs.showImageGrid(this, smilesImage, 16);
                    break;
                } else if (i == 16) {
                    selectedIndex = -1;
                    payload = null;
                    int[] actionsIcons = new int[messages.size() + 1];
                    String[] actionsText = new String[actionsIcons.length];
                    actionsIcons[0] = 5;
                    actionsText[0] = "Нов.сообщение";
                    int j = messages.size();
                    for (int k = 0; k < j; ++k) {
                        Object[] message = (Object[]) messages.elementAt(j - k - 1);
                        int[] info = (int[]) message[1];
                        actionsIcons[k + 1] = 5;
                        // Marks: "* " for unread incoming (type 1), "< " for sent (type 2), "> "
                        // for anything else, such as read incoming messages, which
                        // showConversation sets to type 0.
                        actionsText[k + 1] = new StringBuffer().append((info[1] == 1) ? "* " : ((info[1] == 2) ? "< " : "> ")).append((String) message[0]).append("\n").append((String) message[2]).toString();
                    }
                    MainCanvas.dialogs.showTextItems(this, "Почта", actionsIcons, actionsText, 6);
                    break;
                } else if (i == 19) {
                    MainCanvas.dialogs.showMenu(this, new int[] {
                        5, 5, 5
                    }
                    , new String[] {
                        "Ответить", "Удалить", "Удалить старые"
                    }
                    , 6);
                    break;
                } else if (i == 21) {
                    // Without the file connection API there is nothing to browse, so the state
                    // falls back to 0.
                    if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                        i = 0;
                        continue;
                    }
                    Vector vector = new Vector();
                    Enumeration enumeration;
                    // A null payload lists the file system roots and starts a new {names, ""}
                    // payload; otherwise the current folder is listed after a ".." row.
                    if (payload == null) {
                        enumeration = FileSystemRegistry.listRoots();
                        payload = new Object[] {
                            vector, new String()
                        };
                    } else {
                        showStatus(16, (String) ((Object[]) payload)[1]);
                        FileConnection fileconnection = (FileConnection) Connector.open((String) ((Object[]) payload)[1], Connector.READ);
                        try {
                            enumeration = fileconnection.list();
                        } finally {
                            fileconnection.close();
                        }
                        ((Object[]) payload)[0] = vector;
                        vector.addElement("..");
                    }
                    while (enumeration.hasMoreElements()) {
                        vector.addElement(enumeration.nextElement());
                    }
                    String[] names = new String[vector.size()];
                    int[] rows = new int[names.length];
                    int count = vector.size();
                    for (int k = 0; k < count; ++k) {
                        names[k] = (String) vector.elementAt(k);
                        rows[k] = 5;
                    }
                    MainCanvas.dialogs.showTextItems(this, "Добавить фото", rows, names, 6);
                } else if (i == 22) {
                    // The title shows the size in whole kilobytes, so 5000 bytes shows "4kb".
                    MainCanvas.dialogs.showTextItems(this, new StringBuffer().append("Добавить фото(").append(((byte[]) payload).length / 1024).append("kb)").toString(), new int[] {
                        1
                    }, new String[] {
                        "Название\n"
                    }, 6);
                } else if (i == 28) {
                    MainCanvas.dialogs.showChoice(this, true);
                } else if (i == 29) {
                    // The map is opened at (tile - 16) / 16 on each axis, so tile 40 gives 1.
                    MainCanvas.dialogs.showTileMap((tileX - 16) / 16, (tileY - 16) / 16);
                } else if (i == 30) {
                    String[] rows = new String[contacts.size()];
                    // An empty contact list falls back to state 0 instead of showing an empty
                    // dialog.
                    if (rows.length == 0) {
                        i = 0;
                        continue;
                    }
                    int[] types = new int[rows.length];
                    int k = 0;
                    Enumeration enumeration2 = contacts.elements();
                    while (enumeration2.hasMoreElements()) {
                        Object[] contact = (Object[]) enumeration2.nextElement();
                        rows[k] = (String) contact[1];
                        types[k] = 5;
                        ++k;
                    }
                    MainCanvas.dialogs.showTextItems(this, "Контакты", types, rows, 6);
                }
                break;
            }
        } catch (IOException e) {
            // unchecked so that callers need not declare it
            throw new RuntimeException(e.toString());
        }
        // Stored only after the dialog was shown, so a failure above leaves the previous state.
        state = i;
    }

    private void readObject(InputStream inputstream) throws IOException {
        // If create returns an object that findObject already reaches, it is already held and is
        // not added a second time.
        WorldObject worldobject = WorldObject.create(inputstream);
        // A passenger (type 129) has joined its vehicle, which holds it.
        if (worldobject != null && findObject(worldobject.id) == worldobject) {
            return;
        }
        synchronized (this) {
            objects.addElement(worldobject);
        }
        // New objects are appended unsorted; the flag makes the next update() move them into paint
        // order.
        needsSort = true;
    }

    /**
     * Linear search in paint order: each top-level id is checked first, then that creature's
     * nested objects, and the first match is returned.
     */
    final WorldObject findObject(int i) {
        WorldObject worldobject;
        for (int j = 0; j < objects.size(); ++j) {
            WorldObject worldobject1;
            if ((worldobject1 = (WorldObject) objects.elementAt(j)).id == i) {
                return worldobject1;
            }
            if (worldobject1 instanceof Creature && (worldobject = ((Creature) worldobject1).findById(i)) != null) {
                return worldobject;
            }
        }

        return null;
    }

    /**
     * Mode 1 clears the old selection's control flag before the new id is read, so even an unknown
     * id leaves the old object uncontrolled.
     */
    private void handleControl(InputStream inputstream, int i) throws IOException {
        if (selectedObject != null && i == 1) {
            selectedObject.controlled = false;
        }
        System.out.println(new StringBuffer().append("Available ").append(inputstream.available()).toString());
        int j = DataIO.readInt(inputstream);
        System.out.println(new StringBuffer().append("setControl ").append(j).append(" ").append(i).toString());
        WorldObject worldobject;
        if ((worldobject = findObject(j)) == null) {
            return;

        }
        // Mode 2 removes control from the object and drops whatever is selected; modes 0 and 1
        // give control and, if nothing is selected, select the object and centre the view on it.
        if (i == 2) {
            worldobject.controlled = false;
            if (selectedObject != null) {
                selectedObject = null;
            }
        } else {
            worldobject.controlled = true;
            if (selectedObject == null) {
                selectedObject = worldobject;
                centerOnSelected();
            }
        }
    }

    /**
     * Same projection as packet 11, with +1 on the row to aim at the middle of the tile: for
     * absolute position 5:5, scrollX = -W/2 and scrollY = 88 - H/2. tileX -1 makes the cursor
     * invalid until update() recomputes it.
     */
    private static void centerOnSelected() {
        int tilePos[];
        scrollX = (16 * ((tilePos = ((Creature) selectedObject).getAbsolutePosition())[0] - tilePos[1])) - (MainCanvas.screenWidth / 2);

        scrollY = (8 * (tilePos[0] + tilePos[1] + 1)) - (MainCanvas.screenHeight / 2);
        tileX = -1;
        System.out.println(new StringBuffer().append("scroll ").append(scrollX).append(" ").append(scrollY).toString());
    }

    /**
     * Appends without the lock and flags the vector for the next sort.
     */
    final void addObject(WorldObject worldobject) {
        objects.addElement(worldobject);
        needsSort = true;
    }

    /**
     * Removes the first top-level object with the id; objects nested in creatures are not
     * searched.
     */
    final synchronized void removeObject(int i, boolean flag) {
        for (int j = 0; j < objects.size(); ++j) {
            WorldObject worldobject;
            if ((worldobject = (WorldObject) objects.elementAt(j)).id == i) {
                worldobject.unload();
                objects.removeElementAt(j);
                if (flag && worldobject.equals(selectedObject)) {
                    selectedObject = null;
                }
                return;

            }
        }
    }

    /**
     * Ids 8 and 9 go to their own slots. Other ids update or append an {id, value} entry, and dif
     * is the change shown to the player.
     */
    private void setParam(int i, int j) {
        System.out.println(new StringBuffer().append("setParam").append(i).append(" ").append(j).toString());
        int dif = j;
        boolean found = false;
        if (i == 8) {
            slot8Item = j;
            return;
        } else if (i == 9) {
            slot9Item = j;
            return;
        }
        Vector list = (i < 32768) ? stats : inventory;
        for (int i1 = 0, j1 = list.size(); i1 < j1; ++i1) {
            int k;
            if ((k = ((int[]) list.elementAt(i1))[0]) == i) {
                int l = ((int[]) list.elementAt(i1))[1];
                // dif is the new value minus the old one, so going from 3 to 5 reports "+2"; a
                // value of 0 removes the entry and reports minus the old value.
                dif = j - l;
                if (j == 0) {
                    dif = -l;
                }
                ((int[]) list.elementAt(i1))[1] = j;
                found = true;
                if (j == 0) {
                    list.removeElementAt(i1);
                }
                break;
            }
        }

        // An id not yet present is appended and dif stays the new value.
        if (!found) {
            list.addElement(new int[] {
                i, j
            });
        }
        // Ids of 100 and up produce a status line with their name and change; ids 0..2 also drive
        // progress bars in the dialog layer.
        if (i >= 100) {
            showStatus(16, new StringBuffer().append(itemName(i)).append(" (").append((dif > 0) ? "+" : "").append(dif).append(")").toString());
        } else if (i <= 2) {
            MainCanvas.dialogs.setProgress(i, j);
        }
    }

    /**
     * Picks the line colour by channel, alternating two shades for channels 0 and 1; unknown
     * channels print black.
     */
    private void showStatus(int i, String s) {
        int j = 0;
        if (i == 0) {
            j = toggleColor ? 0x606060 : 0;
        } else if (i == 1) {
            j = toggleColor ? 0xa00000 : 0x800000;
        } else if (i == 2) {
            j = 0xa0;
        } else if (i == 3) {
            j = 0xa000;
        } else if (i == 4) {
            j = 0xa08000;
        } else if (i == 16) {
            j = 0xa0a0a0;
        }
        toggleColor = !toggleColor;
        MainCanvas.dialogs.appendConsole(s, j);
    }

    /**
     * Looks the id up in ItemNames first, then builds a name from its range, with the number taken
     * modulo 128, or 256 for the range from 60928. 53250 gives "Одежда 2м". Unknown ids come back
     * as the "[P<id>]" tag that parseObjectRefs replaces.
     */
    static String itemName(int i) {
        Object obj;
        if ((obj = ItemNames.itemNames.get(new Integer(i))) != null) {
            return (String) obj;
        }
        if (i >= 53248 && i < 57344) {
            return new StringBuffer().append("Одежда ").append(i % 128).append((i < 53376) ? "м" : "ж").toString();
        }
        if (i >= 60416 && i < 60672) {
            return new StringBuffer().append("Творение ").append(i % 128).toString();
        }
        if (i >= 60672 && i < 60928) {
            return new StringBuffer().append("Пол ").append(i % 128).toString();
        }
        if (i >= 60928 && i < 61184) {
            return new StringBuffer().append("Стена ").append(i % 256).toString();
        }
        return new StringBuffer().append("[P").append(i).append("]").toString();
    }

    /**
     * Walks from the top of the paint order so the object drawn last wins. The hit box is the
     * object's tile rectangle in world pixels, grown by 1 pixel for type 9, exact for type 8 and
     * shrunk by 1 pixel for others.
     */
    private WorldObject objectAtCursor() {
        if (tileX < 0 || tileY < 0) {
            return null;
        }
        for (int i = objects.size() - 1; i >= 0; --i) {
            WorldObject worldobject;
            int j;
            if ((worldobject = (WorldObject) objects.elementAt(i)).objectType == 9) {
                j = 1;
            } else if (worldobject.objectType == 8) {
                j = 0;
            } else {
                j = -1;
            }
            if (worldX >= (worldobject.tileX << 4) - j && worldY >= (worldobject.tileY << 4) - j && worldX < (worldobject.tileX + worldobject.sizeX << 4) + j && worldY < (worldobject.tileY + worldobject.sizeY << 4) + j) {
                return worldobject;
            }
        }

        return null;
    }

    /**
     * Linear search of contacts by id.
     */
    private static boolean hasContact(int i) {
        Enumeration enumeration = contacts.elements();
        while (enumeration.hasMoreElements()) {
            Object[] contact;
            if (((int[]) (contact = (Object[]) enumeration.nextElement())[0])[0] == i) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the id and name for state 11, then shows the own-profile menu when the id is -1 and
     * the user menu otherwise; the fifth user row offers adding or removing the contact according
     * to flag.
     */
    private void showContextMenu(int i, String s, boolean flag) {
        selectedIndex = i;
        payload = new Object[] {
            new int[] {
                flag ? 1 : 0
            }, s
        };
        if (i == -1) {
            MainCanvas.dialogs.showTextItems(this, s, new int[] {
                5, 5, 5, 5, 5
            }
            , new String[] {
                "Добавить фото", "Информация", "Фотографии", "Изменить данные", "Черный список"
            }
            , 6);
        } else {
            MainCanvas.dialogs.showTextItems(this, s, new int[] {
                5, 5, 5, 5, 5, 5
            }
            , new String[] {
                "Нов.сообщение", "Информация", "Фотографии", "Сделать подарок", flag ? "Удалить из контактов" : "Добавить в контакты", "Жаловаться"
            }
            , 6);
        }
        setState(11);
    }

    /**
     * Opens the compose form with recipient and subject pre-filled; the third field uses flag 7,
     * the multi-line kind showMenu also uses for text with line breaks.
     */
    private void showComposeDialog(String s, String s1) {
        MainCanvas.dialogs.showMenu(this, new int[] {
            1, 1, 7
        }
        , new String[] {
            new StringBuffer().append("Кому\n").append(s).toString(), new StringBuffer().append("Тема\n").append(s1).toString(), "Сообщение\n"
        }
        , 6);
        setState(17);
    }

    /**
     * Replaces each "[P<number>]" tag with itemName(number). Any other '[' is left as it is.
     */
    private static String parseObjectRefs(String s) {
        // i marks the start of input not yet copied; each tag copies the text before it plus the
        // name and moves i past the ']'.
        String s2 = new String();
        int i = 0;
        for (int j = -1; (j = s.indexOf('[', j + 1)) != -1;) {
            int k = s.indexOf(']', j);
            // k is the first ']' after the '['; if the text between is not a number, as in "[P12
            // [P3]", the tag is skipped and the search resumes from the next '[' inside it.
            if (j + 1 == s.length() || s.charAt(j + 1) != 'P' || k == -1) {
                continue;
            }
            String name;
            try {
                name = itemName(Integer.parseInt(s.substring(j + 2, k)));
            } catch (NumberFormatException e) {
                continue;
            }
            s2 = new StringBuffer().append(s2).append(s.substring(i, j)).append(name).toString();
            i = k + 1;
        }

        // The tail after the last replaced tag is copied as it is; "got [P5]!" becomes "got " +
        // itemName(5) + "!".
        s2 = new StringBuffer().append(s2).append(s.substring(i)).toString();
        return s2;
    }

    /**
     * Rows containing a line break become multi-line edit fields (flag 7) and lead to state 3,
     * which sends edited texts; otherwise state 2 sends the chosen row.
     */
    private void showMenu(String s, String[] dialogItemsText) {
        int length = dialogItemsText.length;
        boolean multiline = false;
        int[] dialogItemsFlags = new int[length];
        for (int i1 = 0; i1 < length; ++i1) {
            if (dialogItemsText[i1].indexOf('\n') != -1) {
                multiline = true;
                dialogItemsFlags[i1] = 7;
            } else {
                dialogItemsFlags[i1] = 5;
            }
        }

        MainCanvas.dialogs.showTextItems(this, s, dialogItemsFlags, dialogItemsText, 6);
        setState(multiline ? 3 : 2);
    }

    /**
     * Gathers every message whose correspondent matches case-insensitively and whose subject
     * matches exactly, newest first, and remembers the opened index for state 19.
     */
    private void showConversation(int i) {
        Object[] message;
        String s = (String) (message = (Object[]) messages.elementAt(i))[0];
        s = s.toLowerCase();
        String subject = (String) message[2];
        selectedIndex = i;
        Object[] aobj1 = new Object[messages.size()];
        messages.copyInto(aobj1);
        Vector vector = new Vector();
        for (int k = aobj1.length - 1; k >= 0; --k) {
            Object[] aObj;
            String s17 = (String) (aObj = (Object[]) aobj1[k])[0];
            String s19 = (String) aObj[2];
            if (s17.toLowerCase().equals(s) && s19.equals(subject)) {
                int[] l1;
                // An unread incoming message is reported read with code 70 and its server id, then
                // marked type 0 locally.
                if ((l1 = (int[]) aObj[1])[1] == 1) {
                    try {
                        ByteArrayOutputStream inbound;
                        DataIO.writeInt(inbound = new ByteArrayOutputStream(), l1[2]);
                        MainCanvas.network.send((byte) 70, inbound.toByteArray());
                        inbound.close();
                    } catch (Exception ex24) {
                        ex24.printStackTrace();
                    }
                    l1[1] = 0;
                }
                String s25 = DataIO.formatDate(l1[0]);
                vector.addElement(new String[] {
                    (l1[1] == 2 && selectedObject != null) ? ((Creature) selectedObject).label : (String) aObj[0], s25, (String) aObj[3]
                });
            }
        }

        // Each message takes three rows: author, date in orange, and text with a trailing newline
        // as a spacer.
        int[] rows;
        int[] colors = new int[(rows = new int[vector.size() * 3]).length];
        String[] texts = new String[rows.length];
        int l = 0;
        Enumeration enumeration2 = vector.elements();
        while (enumeration2.hasMoreElements()) {
            String[] row = (String[]) enumeration2.nextElement();
            rows[l] = 0;
            texts[l] = row[0];
            rows[l + 1] = 0;
            colors[l + 1] = 0xff8000;
            texts[l + 1] = row[1];
            rows[l + 2] = 0;
            texts[l + 2] = new StringBuffer().append(row[2]).append("\n ").toString();
            l += 3;
        }

        MainCanvas.dialogs.showTypedItems(this, subject, rows, colors, texts, 6);
        setState(18);
    }

    /**
     * Item ids 60672..61439 make an Item preview and 60160..60415 a Creature preview, both in
     * state 24; any other id leaves state and payload unchanged.
     */
    private void createObject(int i) {
        if (i >= 60672 && i < 60928 || i >= 60928 && i < 61184 || i >= 61184 && i < 61440) {
            payload = new Item(i);
            setState(24);
        } else if (i >= 60160 && i < 60416) {
            payload = new Creature(i);
            setState(24);

        }
    }
}
