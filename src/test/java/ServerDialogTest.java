/*
 * Logs in once and uses the keeper, who opens a dialog with seven items. Each method picks one
 * item and checks what the server's answer starts: a timer, a placement, pictures, a two-level
 * menu, a tune or the removal of the well. The last method checks how the sound setting affects
 * tunes. Methods run in name order on the one session, and each reopens the dialog through
 * keeper().
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dialogs that the server opens, and what their answers start; sounds and the sound setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerDialogTest {
    @BeforeClass
    public static void enter() throws Exception {
        Emulator.start();
        // Login happens only when the canvas is not already in state 3, so an emulator left in
        // that state is reused as it is.
        if (Main.canvas.state != 3) {
            Emulator.enterWorld("asker");
        }
    }

    /** Uses the keeper, reads the message and opens its items. */
    static void keeper() throws Exception {
        // The keeper, id 3, stands at 6,6 in the world sent at login; using it makes the server
        // answer with packet 22, which carries the text and the seven items.
        Emulator.aim(6, 6);
        Emulator.fire();
        Emulator.waitForMessage("Что тебе нужно?");
        Emulator.press(MainCanvas.softKeyRight);
        assertEquals(7, MainCanvas.dialogs.items.length);
    }

    static Object player() throws Exception {
        return Emulator.field(SoundPlayer.class, "player");
    }

    @Test
    public void b_cancelIsSent() throws Exception {
        keeper();
        // Cancelling reaches the server as item 255, and the server answers it with the line
        // "Отменено".
        Emulator.press(MainCanvas.softKeyLeft);
        GameMenuTest.console("Отменено");
    }

    @Test
    public void c_timerCountsDownAndExpires() throws Exception {
        keeper();
        Emulator.choose(0);
        Emulator.waitFor("the timer", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.timerDeadline != 0;
            }
        });
        // The mark is taken only once the timer is running, so the empty packet 13 found after it
        // is the one sent when the timer runs out.
        int mark = Emulator.logMark();
        GameMenuTest.console("Время вышло");
        Emulator.serverLogged("read 13 len 0", mark);
        assertEquals(0, GameScreen.timerDeadline);
    }

    @Test
    public void d_placementOfferedIsPlaced() throws Exception {
        int mark = Emulator.logMark();
        keeper();
        Emulator.choose(1);
        Emulator.waitFor("the placement", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // State 24 is the placement that the server's packet 36 starts; that packet offers
                // inventory id 61186.
                return Integer.valueOf(24).equals(GameMenuTest.state());
            }
        });
        Emulator.aim(3, 6);
        Emulator.fire();
        // The placement goes back as packet 36 with 5 bytes: short x, short y and a flags byte. Id
        // 61186 lies in 61184..61311, so the server adds a type-11 object at 3,6 with sprite 61186
        // - 61184 = 2 and flags 0.
        Emulator.serverLogged("read 36 len 5", mark);
        WorldTest.placed(11, 3, 6, 0, mark);
    }

    @Test
    public void e_pictures() throws Exception {
        keeper();
        Emulator.choose(2);
        Emulator.waitForPicture();
        Emulator.fire();
        keeper();
        Emulator.choose(3);
        Emulator.waitForPicture();
        Emulator.fire();
        // The server clears its keeper flag on every answer, so choosing "Нет" in row 1 of this
        // follow-up is only reported, as "Выбрано 1".
        assertEquals("Нет", Emulator.row(1));
        Emulator.choose(1);
        GameMenuTest.console("Выбрано 1");
    }

    @Test
    public void f_twoLevelMenuSendsBothChoicesAndTheNextMenuOne() throws Exception {
        keeper();
        Emulator.choose(4);
        Emulator.waitFor("the menu", new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.dialogs.mode == 0 && "Второе".equals(Emulator.row(1));
            }
        });
        Emulator.choose(1);
        assertEquals("Два", Emulator.row(1));
        Emulator.choose(0);
        GameMenuTest.console("Выбрано 1/0");

        // The chest's menu that follows answers its one choice alone.
        int mark = Emulator.logMark();
        Emulator.aim(7, 3);
        Emulator.fire();
        Emulator.waitFor("the chest's menu", new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.dialogs.mode == 0 && "Закрыть".equals(Emulator.row(1));
            }
        });
        Emulator.choose(1);
        // A one-level answer is 2 bytes, the kind and the item, while the two-level answer above
        // is 3 bytes.
        Emulator.serverLogged("read 22 len 2", mark);
        GameMenuTest.console("Выбрано 1");
    }

    @Test
    public void g_ringtonePlaysAndObjectIsRemoved() throws Exception {
        keeper();
        final Object before = player();
        Emulator.choose(5);
        Emulator.waitFor("the ringtone's player", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return player() != null && player() != before;
            }
        });
        // Object 11 is the well. Item 6 removes it with packet 12, but only once per connection,
        // because the server then marks it as removed.
        assertNotNull(MainCanvas.gameScene.findObject(11));
        keeper();
        Emulator.choose(6);
        Emulator.waitFor("the well removed", new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.gameScene.findObject(11) == null;
            }
        });
    }

    @Test
    public void h_soundOffKeepsTunesOff() throws Exception {
        Emulator.toMainMenu();
        assertNotNull(player());
        Emulator.choose(2);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.LEFT);
        assertNull(player());
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.enterWorld("quiet");
        int mark = Emulator.logMark();
        // Packet 64, the mail, is the last packet the server sends at login, so finding it means
        // the entry is complete.
        Emulator.serverLogged("send 64", 0);
        keeper();
        Emulator.choose(5);
        Emulator.serverLogged("send 71", mark);
        // With sound off, the tune in packet 71 still arrives, yet 300 ms later no player has been
        // made.
        Thread.sleep(300);
        assertNull(player());

        Emulator.toMainMenu();
        Emulator.choose(2);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.RIGHT);
        assertNotNull(player());
        Emulator.press(MainCanvas.softKeyRight);
    }
}
