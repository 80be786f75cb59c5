/*
 * Drives the game menu and the world screen's keys for one account registered before the tests,
 * and checks what the server's answers leave in the dialog, the scene and the player. Tests run in
 * name order and share that player and the open world. Each test closes what it opened, so the
 * next one starts with the scene's state back at 0. Private fields are read through
 * Emulator.field, and some server packets are handed straight to the scene's handlePacket instead
 * of coming over the connection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In the world: the game menu, stats, inventory, smiles, map, console, facing, server dialogs, sounds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * The creature the new account controls; later wait conditions read its fields as the world
     * updates them.
     */
    static Creature player;

    @BeforeClass
    public static void enter() throws Exception {
        Emulator.startAtMenu();
        Emulator.enterWorld("player");
        player = (Creature) GameScreen.selectedObject;
    }

    /**
     * The game scene's private state; the tests expect 0 once a menu or dialog it opened is
     * closed.
     */
    static Object state() throws Exception {
        return Emulator.field(MainCanvas.gameScene, "state");
    }

    /**
     * Waits until any console line starts with the text, searching from the newest; each entry is
     * an Object[] whose element 1 holds the line's text.
     */
    static void console(final String text) throws Exception {
        Emulator.waitFor("the console line " + text, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Vector lines = (Vector) Emulator.field(MainCanvas.dialogs, "consoleLines");
                for (int i = lines.size() - 1; i >= 0; i--) {
                    if (((String) ((Object[]) lines.elementAt(i))[1]).startsWith(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void a_requestsAreAnsweredWithMessages() throws Exception {
        // Menu items 3, 8 and 10 are answered by messages naming requests 28, 68 and 29 in turn,
        // which the i-th entry of the inline array matches.
        int[] items = {3, 8, 10};
        for (int i = 0; i < items.length; i++) {
            Emulator.gameMenu(items[i]);
            Emulator.waitForMessage("Получен запрос " + new int[] {28, 68, 29}[i]);
            Emulator.press(MainCanvas.softKeyRight);
            assertEquals(0, state());
        }
        // Key 0 sends its request straight from the world, without the menu.
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitForMessage("Получен запрос 20");
        Emulator.press(MainCanvas.softKeyRight);

        // Item 4 opens the dialog in mode 4 while the scene's state stays 0.
        Emulator.gameMenu(4);
        assertEquals(4, MainCanvas.dialogs.mode);
        assertEquals(0, state());
        Emulator.press(MainCanvas.softKeyRight);
    }

    @Test
    public void b_statsAndInventoryArrive() throws Exception {
        // Worked numbers from the account's stats: a progress of 75 percent, and a bar of 60 * 64
        // / 100, which integer division makes 38.
        assertEquals(75, Emulator.field(MainCanvas.dialogs, "progressPercent"));
        assertEquals(60 * 64 / 100, Emulator.field(MainCanvas.dialogs, "progressBarA"));
        // 65535 is the value slot 8 returns to when the clothing is taken off below.
        assertEquals(65535, MainCanvas.gameScene.slot8Item);
        // Seven inventory entries arrive; each is an int[] with the item id at 0 and its count at
        // 1.
        assertEquals(7, MainCanvas.gameScene.inventory.size());
        assertEquals(32768, ((int[]) MainCanvas.gameScene.inventory.elementAt(0))[0]);
    }

    @Test
    public void c_inventoryUsesWearsTakesOffAndDrops() throws Exception {
        // Use two berries: the count falls and the change shows.
        Emulator.gameMenu(0);
        assertEquals(8, MainCanvas.dialogs.mode);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.action(Canvas.RIGHT);
        Emulator.press(MainCanvas.softKeyRight);
        // One RIGHT press before confirming makes the use two berries, and the count ends at 3.
        console("Ягоды (-2)");
        assertEquals(3, ((int[]) MainCanvas.gameScene.inventory.elementAt(0))[1]);

        // Wear the clothing: it leaves the grid for slot 8 and the player's look changes.
        Emulator.gameMenu(0);
        Emulator.action(Canvas.RIGHT);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.action(Canvas.DOWN);
        Emulator.press(MainCanvas.softKeyRight);
        // Wearing is checked on three effects at once: slot 8 holds the clothing's id, the
        // player's image index moves to 3, and the grid loses that entry.
        Emulator.waitFor("the clothing worn", new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.gameScene.slot8Item == 53250 && player.imageIndex == 3
                        && MainCanvas.gameScene.inventory.size() == 6;
            }
        });

        // Take it off from the equipment row.
        Emulator.action(Canvas.UP);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.waitFor("the clothing taken off", new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.gameScene.slot8Item == 65535 && player.imageIndex == 0
                        && MainCanvas.gameScene.inventory.size() == 7;
            }
        });
        Emulator.press(MainCanvas.softKeyLeft);

        // Drop all three berries: the entry goes.
        Emulator.gameMenu(0);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.down(2);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        Emulator.press(MainCanvas.softKeyRight);
        console("Ягоды (-3)");
        // With its count at zero the entry leaves the inventory, which is back to six.
        assertEquals(6, MainCanvas.gameScene.inventory.size());

        // 24 more entries scroll the grid down; once they are gone it shows the six from the first.
        for (int i = 0; i < 24; i++) {
            // Ids 32800 to 32823, one each, make thirty entries in all, enough that moving down
            // five rows scrolls the grid.
            count(32800 + i, 1);
        }
        Emulator.gameMenu(0);
        Emulator.down(5);
        Emulator.waitFor("the grid scrolled", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.field(MainCanvas.dialogs, "offsetX")).intValue() > 0;
            }
        });
        for (int i = 0; i < 24; i++) {
            count(32800 + i, 0);
        }
        // Painting lays the grid out again; with the extra entries gone, its offset returns to 0.
        paint();
        assertEquals(0, Emulator.field(MainCanvas.dialogs, "offsetX"));
        Emulator.press(MainCanvas.softKeyLeft);
    }

    /** The count of an inventory entry, as the server sets it (packet 15). */
    static void count(int id, int count) throws Exception {
        // Builds the packet body the scene's handler reads, a short id and then an int count, so
        // counts can be set without the server.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeShort(b, id);
        DataIO.writeInt(b, count);
        MainCanvas.gameScene.handlePacket((byte) 15, new ByteArrayInputStream(b.toByteArray()));
    }

    /**
     * Paints the dialog on an off-screen image, so values it works out while painting are updated
     * before the test reads them.
     */
    static void paint() {
        MainCanvas.dialogs.paint(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
    }

    @Test
    public void d_smileShowsOverThePlayer() throws Exception {
        Emulator.gameMenu(11);
        Emulator.action(Canvas.RIGHT);
        Emulator.fire();
        Emulator.waitFor("the smile", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // RIGHT chose the second smile, so the player's effect index becomes 1.
                return ((Integer) Emulator.field(player, "effectIndex")).intValue() == 1;
            }
        });
    }

    @Test
    public void e_mapFetchesTilesAndMoves() throws Exception {
        Emulator.gameMenu(9);
        assertEquals(10, MainCanvas.dialogs.mode);
        // The map shows a 3 by 3 block of tiles; one RIGHT press shifts its offset by one, and the
        // tiles are fetched again.
        waitForTiles();
        int x = ((Integer) Emulator.field(MainCanvas.dialogs, "offsetX")).intValue();
        Emulator.action(Canvas.RIGHT);
        assertEquals(x + 1, Emulator.field(MainCanvas.dialogs, "offsetX"));
        waitForTiles();
        Emulator.press(MainCanvas.softKeyRight);
        assertEquals(0, state());
        // A tile that comes once the map is closed is dropped.
        MainCanvas.dialogs.onLoaded(null, 0);
    }

    static void waitForTiles() throws Exception {
        Emulator.waitFor("the map's tiles", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Each cell of the 3 by 3 grid holds null until its tile has loaded.
                Object[][] tiles = (Object[][]) Emulator.field(MainCanvas.dialogs, "tiles");
                for (int y = 0; y < 3; y++) {
                    for (int x = 0; x < 3; x++) {
                        if (tiles[y][x] == null) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void f_consoleScrollsLinesOfEachKind() throws Exception {
        // One line starting with '!', one with '*' and one with neither; each is echoed in the
        // console behind the player's name.
        String[] lines = {"!one", "*two", "three"};
        for (int i = 0; i < lines.length; i++) {
            Emulator.press(MainCanvas.softKeyRight);
            Emulator.fill(lines[i]);
            console("player: " + lines[i]);
        }
        // Key 3 gives the console the focus, so UP and DOWN scroll it by one line; the left soft
        // key hands the focus back.
        Emulator.press(Canvas.KEY_NUM3);
        assertTrue(DialogCanvas.focused);
        int top = ((Integer) Emulator.field(MainCanvas.dialogs, "scrollTop")).intValue();
        Emulator.action(Canvas.UP);
        assertEquals(top - 1, Emulator.field(MainCanvas.dialogs, "scrollTop"));
        Emulator.action(Canvas.DOWN);
        assertEquals(top, Emulator.field(MainCanvas.dialogs, "scrollTop"));
        Emulator.press(MainCanvas.softKeyLeft);
        assertFalse(DialogCanvas.focused);

        // Scrolled to the first of 50 lines, the view stays there as new lines push old ones out.
        for (int i = 0; i < 50; i++) {
            MainCanvas.dialogs.appendConsole("line " + i, 0);
        }
        Emulator.press(Canvas.KEY_NUM3);
        // Scrolls to the top; a new line then pushes an old one out, yet the view keeps scrollTop
        // at 0.
        while (((Integer) Emulator.field(MainCanvas.dialogs, "scrollTop")).intValue() > 0) {
            Emulator.action(Canvas.UP);
        }
        MainCanvas.dialogs.appendConsole("last", 0);
        assertEquals(0, Emulator.field(MainCanvas.dialogs, "scrollTop"));
        Emulator.press(MainCanvas.softKeyLeft);

        // Each line of a text breaks where it fills the console, whatever the line before held.
        MainCanvas.dialogs.appendConsole("a b\nWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", 0);
        Vector console = (Vector) Emulator.field(MainCanvas.dialogs, "consoleLines");
        int i = console.size() - 1;
        while (!"a b".equals(((Object[]) console.elementAt(i))[1])) {
            i--;
        }
        String wide = (String) ((Object[]) console.elementAt(i + 1))[1];
        // The line after "a b" is filled as far as it goes: one more W would pass the console's
        // width, which is the screen width less two pixels.
        assertTrue(MainCanvas.fonts[0].stringWidth(wide + "W") > MainCanvas.screenWidth - 2);
    }

    @Test
    public void g_facingTurnsAndIsSentWhenIdle() throws Exception {
        // '#' sets the dialog's icon code to 32 before the facing is changed.
        Emulator.press('#');
        assertEquals(32, Emulator.field(MainCanvas.dialogs, "iconCode"));
        int mark = Emulator.logMark();
        int x = player.tileX;
        // Aiming three tiles along x from the player, without moving, makes the client send the
        // new facing, which the server logs as request 27 after the mark.
        Emulator.aim(x - 3, player.tileY);
        Emulator.serverLogged("read 27", mark);
        // The stand-in answers with the player's tile and the new facing (code 4): it turns in place.
        Emulator.waitFor("the player turned", new Emulator.Condition() {
            public boolean holds() {
                return player.rotation == 2;
            }
        });
        // The tile x is unchanged, so the answer turned the player without moving it.
        assertEquals(x, player.tileX);
        Emulator.press('#');
        Emulator.press('#');
        Emulator.press('#');
    }
}
