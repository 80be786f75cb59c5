/*
 * Logs in as "friend" and covers what passes between players. This includes chat lines and the
 * slash commands the client handles itself, the mail from Anna read, answered and deleted, the
 * contacts, Anna's menu, search, the profile and a photo upload from the emulator's file root.
 * Methods run in name order on one session, and the mail count and the contact list carry over
 * from one method to the next. Login brings one mail and one contact, Anna.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat, mail, contacts, the player's menu, search and the profile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    @BeforeClass
    public static void enter() throws Exception {
        Emulator.startAtMenu();
        Emulator.enterWorld("friend");
    }

    static void chat(String line) throws Exception {
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.fill(line);
    }

    /**
     * Reads the scene's private messages Vector by reflection.
     */
    static Vector messages() throws Exception {
        return (Vector) Emulator.field(MainCanvas.gameScene, "messages");
    }

    static void waitForMenu(final String firstRow) throws Exception {
        Emulator.waitFor("the menu " + firstRow, new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.dialogs.mode == 0 && MainCanvas.dialogs.items != null && firstRow.equals(Emulator.row(0));
            }
        });
    }

    /** Uses Anna, the other player, facing 3: her menu opens. */
    static void anna() throws Exception {
        // Anna, id 2, stands at 4,5 in the world sent at login.
        Emulator.aim(4, 5);
        Emulator.fire();
        waitForMenu("Нов.сообщение");
    }

    @Test
    public void a_chatGoesOutAndCommandsStayHome() throws Exception {
        // The server echoes a chat line as "nick: text" and gives a line that starts with '!' the
        // colour kind 1.
        chat("!hello");
        GameMenuTest.console("friend: !hello");
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.waitFor("the text box", new Emulator.Condition() {
            public boolean holds() {
                return Main.display.getCurrent() instanceof TextBox;
            }
        });
        // The next text box opens with the '!' of the last line already filled in.
        assertEquals("!", ((TextBox) Main.display.getCurrent()).getString());
        int mark = Emulator.logMark();
        // An unknown command is answered by the client alone: 300 ms later the server has read no
        // packet 10 after the mark.
        Emulator.fill("/x");
        GameMenuTest.console("Unknown command");
        Thread.sleep(300);
        assertEquals(-1, Emulator.logSince(mark).indexOf("read 10"));
        chat("/n");
        assertFalse(GameScreen.notificationsOn);
        chat("/n");
        // Moving the view 100 px away shows that /w brings it back onto the player's own tile.
        GameScreen.scrollX += 100;
        chat("/w");
        Creature self = (Creature) GameScreen.selectedObject;
        assertEquals(16 * (self.tileX - self.tileY) - MainCanvas.screenWidth / 2, GameScreen.scrollX);
        chat("/#");
        assertEquals(0, Emulator.field(MainCanvas.gameScene, "facing"));
        for (int i = 0; i < 3; i++) {
            Emulator.press('#');
        }
        // /0 sends request 20, and the server answers with a message that names the code.
        chat("/0");
        Emulator.waitForMessage("Получен запрос 20");
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.serverLogged("read 20", mark);
        chat("plain");
        GameMenuTest.console("friend: plain");
    }

    @Test
    public void b_mailIsReadAnsweredAndDeleted() throws Exception {
        // The single message is the mail from Anna that the server sends at login.
        assertEquals(1, messages().size());
        int mark = Emulator.logMark();
        Emulator.press(Canvas.KEY_NUM7);
        Emulator.waitForMessage("Anna");
        Emulator.serverLogged("read 70", mark);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.choose("Ответить");
        assertEquals("Anna", MainCanvas.dialogs.getItemText(0));
        Emulator.down(2);
        Emulator.type("Hi");
        Emulator.press(MainCanvas.softKeyRight);
        // The reply goes out as packet 64, and the server sends back a mail headed "Ответ на:"
        // from that recipient; after it the count is 3.
        Emulator.serverLogged("read 64", mark);
        Emulator.waitFor("the answer", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return messages().size() == 3;
            }
        });

        // A message needs all three fields.
        Emulator.gameMenu(2);
        // Four rows: row 0 opens an empty form, and the others match the three stored messages.
        assertEquals(4, MainCanvas.dialogs.items.length);
        Emulator.choose(0);
        Emulator.type("Anna");
        Emulator.press(MainCanvas.softKeyRight);
        // With no subject and no text the message is not sent, and the form stays open with "Anna"
        // in it.
        assertEquals("Anna", MainCanvas.dialogs.getItemText(0));
        Emulator.press(MainCanvas.softKeyLeft);

        // Deleting the newest, then the ones older than the second.
        Emulator.gameMenu(2);
        Emulator.choose(1);
        Emulator.press(MainCanvas.softKeyRight);
        mark = Emulator.logMark();
        Emulator.choose("Удалить");
        Emulator.serverLogged("read 65", mark);
        assertEquals(2, messages().size());
        Emulator.gameMenu(2);
        Emulator.choose(1);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.choose("Удалить старые");
        // The first delete leaves two messages, and deleting the ones older than row 1 leaves one.
        assertEquals(1, messages().size());
    }

    @Test
    public void c_contactsOpenThePlayersMenu() throws Exception {
        Emulator.gameMenu(1);
        // Anna is the one contact the server sends at login, in packet 39.
        assertEquals("Anna", Emulator.row(0));
        Emulator.choose(0);
        waitForMenu("Нов.сообщение");
        int mark = Emulator.logMark();
        Emulator.choose("Удалить из контактов");
        Emulator.serverLogged("read 38", mark);
        Emulator.gameMenu(1);
        // With no contacts left, the menu opens in mode 4 rather than the list mode 0.
        assertEquals(4, MainCanvas.dialogs.mode);
        anna();
        Emulator.choose("Добавить в контакты");
        Emulator.serverLogged("read 37", mark);
        Emulator.gameMenu(1);
        assertEquals("Anna", Emulator.row(0));
        Emulator.press(MainCanvas.softKeyLeft);
    }

    @Test
    public void d_playersMenu() throws Exception {
        anna();
        Emulator.choose(0);
        assertEquals("Anna", MainCanvas.dialogs.getItemText(0));
        Emulator.press(MainCanvas.softKeyLeft);

        anna();
        Emulator.choose(1);
        // Item 1 asks the server for her information (packet 32), and item 2 asks for her photo
        // (packet 33), which comes back as a picture.
        Emulator.waitForMessage("Anna");
        Emulator.press(MainCanvas.softKeyRight);
        anna();
        Emulator.choose(2);
        Emulator.waitForPicture();
        Emulator.press(MainCanvas.softKeyRight);

        anna();
        Emulator.choose(3);
        // Item 3 opens the gift picker in mode 8; sending a gift gives the server's line "Подарок
        // для Anna".
        assertEquals(8, MainCanvas.dialogs.mode);
        Emulator.press(MainCanvas.softKeyRight);
        GameMenuTest.console("Подарок для Anna");

        anna();
        Emulator.choose(5);
        Emulator.type("ab");
        Emulator.action(Canvas.UP);
        Emulator.press(MainCanvas.softKeyRight);
        // A two-letter complaint is held back and the scene stays in state 26; the three-letter
        // one goes out as packet 35.
        assertEquals(26, Emulator.field(MainCanvas.gameScene, "state"));
        Emulator.type("abc");
        Emulator.action(Canvas.UP);
        Emulator.press(MainCanvas.softKeyRight);
        GameMenuTest.console("Жалоба на Anna: abc");
    }

    @Test
    public void e_searchFindsNames() throws Exception {
        Emulator.gameMenu(6);
        Emulator.type("ann");
        Emulator.action(Canvas.RIGHT);
        // RIGHT steps the second row to "не важно" and leaves the typed name as it is.
        assertEquals("не важно", MainCanvas.dialogs.getItemText(1));
        assertEquals("ann", MainCanvas.dialogs.getItemText(0));
        Emulator.press(MainCanvas.softKeyRight);
        // The server looks for the lower-cased keywords inside each name, so "ann" finds Anna, and
        // choosing her opens her menu.
        waitForMenu("Anna");
        Emulator.choose(0);
        waitForMenu("Нов.сообщение");
        Emulator.press(MainCanvas.softKeyLeft);

        Emulator.gameMenu(6);
        Emulator.type("zzz");
        Emulator.press(MainCanvas.softKeyRight);
        // "zzz" matches no name, so the server sends a count of 0.
        GameMenuTest.console("Никого не найдено");
    }

    @Test
    public void f_profile() throws Exception {
        Emulator.gameMenu(5);
        Emulator.choose(1);
        Emulator.waitForMessage("friend");
        Emulator.press(MainCanvas.softKeyRight);

        Emulator.gameMenu(5);
        Emulator.choose(3);
        waitForMenu("Имя");
        Emulator.down(1);
        Emulator.type("me");
        Emulator.press(MainCanvas.softKeyRight);
        // Packet 69 gives the rows "Имя" and "О себе", with the name already filled from the nick;
        // the answer lists both texts, "friend" and "me".
        GameMenuTest.console("Данные: friend, me");

        Emulator.gameMenu(5);
        Emulator.choose(4);
        waitForMenu("Boris");
        Emulator.choose(1);
        GameMenuTest.console("Выбрано 1");
    }

    @Test
    public void g_photoIsPickedAndSent() throws Exception {
        // The browser's root "c/" lists the files written to this folder.
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        root.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "photo.png"));
        out.write(new byte[300]);
        out.close();
        out = new FileOutputStream(new File(root, "big.bin"));
        out.write(new byte[61440]);
        out.close();

        out = new FileOutputStream(new File(root, "gone.png"));
        out.close();

        Emulator.gameMenu(5);
        Emulator.choose(0);
        Emulator.choose("c/");
        // A file gone since the folder was listed is told of, and the folder stays listed.
        new File(root, "gone.png").delete();
        Emulator.choose("gone.png");
        Emulator.choose("big.bin");
        // big.bin, at 61440 bytes, is refused, and the folder stays listed for the next choice.
        GameMenuTest.console("Размер слишком велик");
        Emulator.choose("..");
        Emulator.choose("c/");
        Emulator.choose("photo.png");
        Emulator.type("me");
        Emulator.press(MainCanvas.softKeyRight);
        // The photo goes out as packet 66 with the title "me" and its size, which the server
        // repeats back: 300 bytes.
        GameMenuTest.console("Фото me получено, 300 байт");
    }
}
