/*
 * Runs registration and login through the menus against the server process Emulator starts, one
 * step per test in name order, each leaving the screen where the next expects it. The first test
 * registers alice with the password secret. The next two fail on a taken login and on a wrong
 * password, and the fourth logs in with that account. The last two stop the server, first in the
 * world and then from the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registration, login and their failures, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_registrationEntersWorld() throws Exception {
        // Taking the mark before entering limits the log search to lines written during this test.
        int mark = Emulator.logMark();
        Emulator.enterWorld("alice");
        Emulator.serverLogged("read 0 len ", mark);
        Emulator.toMainMenu();
    }

    @Test
    public void b_takenLoginShowsMessage() throws Exception {
        // The first test logged in just now; clearing the time opens registration again at once.
        MainCanvas.lastLoginTime = 0;
        Emulator.choose(1);
        Emulator.waitForMessage("1.");
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.send(new String[] {"alice", "other"});
        Emulator.waitForMessage("Логин alice уже занят");
        Emulator.press(MainCanvas.softKeyRight);
        // Once the message is dismissed, the registration form shows again with its rows.
        assertEquals("Ник", Emulator.row(2));
        Emulator.press(MainCanvas.softKeyLeft);
    }

    @Test
    public void c_wrongPasswordShowsMessageAndForm() throws Exception {
        Emulator.waitForMenu();
        Emulator.choose(0);
        Emulator.send(new String[] {"alice", "wrong"});
        Emulator.waitForMessage("Неверный логин или пароль");
        Emulator.press(MainCanvas.softKeyRight);
        assertEquals("Логин", Emulator.row(0));
        assertEquals("alice", MainCanvas.dialogs.getItemText(0));
        Emulator.press(MainCanvas.softKeyLeft);
    }

    @Test
    public void d_loginShowsWorldWithPlayerCentred() throws Exception {
        Emulator.login("alice", "secret");
        final Creature player = (Creature) GameScreen.selectedObject;
        assertEquals("alice", player.label);
        // The view is centred on the player: 16 * (tileX - tileY) is the screen x that Item and
        // Emulator.aim give a tile, less half the screen width.
        assertEquals(16 * (player.tileX - player.tileY) - MainCanvas.screenWidth / 2, GameScreen.scrollX);
        Emulator.waitFor("the stand-in's art", new Emulator.Condition() {
            public boolean holds() {
                return player.sprite != null && MainCanvas.gameScene.findObject(3).sprite != null
                        && MainCanvas.gameScene.findObject(4).sprite != null;
            }
        });
        assertEquals("#Keeper", ((Creature) MainCanvas.gameScene.findObject(3)).label);
    }

    @Test
    public void e_serverStoppedInWorldReturnsToMenu() throws Exception {
        Emulator.stopServer();
        Emulator.waitForMessage("Невозможно соединиться с сервером");
        assertEquals(1, Main.canvas.state);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.press(MainCanvas.softKeyLeft);
    }

    @Test
    public void f_noServerShowsMessage() throws Exception {
        Emulator.choose(0);
        Emulator.send(new String[] {null, null});
        Emulator.waitForMessage("Невозможно соединиться с сервером");
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.press(MainCanvas.softKeyLeft);
        // Started again so the test classes that follow find a server to connect to.
        Emulator.startServer();
    }
}
