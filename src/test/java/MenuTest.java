/*
 * Drives the MIDlet in the emulator through the screens that need no server: the splash, the
 * five-item main menu, the settings and the record they save, help, and the registration form up
 * to its cancel. JUnit runs the methods in name order, and each starts on the screen the one
 * before left, mostly the main menu. The app's state is read from static fields of Main,
 * MainCanvas and DialogCanvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs that need no server: start, settings, help, the registration form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * A single start serves all four methods, so each depends on the fixed order.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_splashThenMenuWithFiveItems() throws Exception {
        // The splash is read through its private field introScene; key 5 is pressed only once the
        // canvas is in state 0 and the logo has loaded.
        Emulator.waitFor("the splash", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Main.canvas != null && Main.canvas.state == 0
                        && ((SplashLogo) Emulator.field(Main.canvas, "introScene")).logo != null;
            }
        });
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitForMenu();
        assertEquals(5, MainCanvas.dialogs.items.length);
        // Row 4, the last of the five, is the exit item that QuitTest chooses.
        assertEquals("Выход", Emulator.row(4));
        // The server address is loopback at the emulator's port, the address StandInServer's main
        // binds to.
        assertEquals("socket://127.0.0.1:" + Emulator.port, Main.instance.getAppProperty("Server-URL"));
    }

    @Test
    public void b_settingsAreSwitchedAndSaved() throws Exception {
        Emulator.choose(2);
        assertEquals("T9", Emulator.row(0));
        // LEFT and RIGHT change the value of the selected settings row: T9 on row 0, sound on row
        // 1 and the console line count on row 2.
        Emulator.action(Canvas.LEFT);
        assertFalse(DialogCanvas.textInputEnabled);
        assertEquals("выкл.", MainCanvas.dialogs.getItemText(0));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.LEFT);
        assertFalse(MainCanvas.sound.soundEnabled);
        Emulator.action(Canvas.DOWN);
        // Eight steps each way show that the count is kept within 1..6; the single RIGHT after
        // them leaves 2.
        for (int i = 0; i < 8; i++) {
            Emulator.action(Canvas.RIGHT);
        }
        assertEquals(6, MainCanvas.consoleLineCount);
        for (int i = 0; i < 8; i++) {
            Emulator.action(Canvas.LEFT);
        }
        assertEquals(1, MainCanvas.consoleLineCount);
        Emulator.action(Canvas.RIGHT);
        // The right soft key saves and returns with the settings row, 2, still selected.
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.waitForMenu();
        assertEquals(2, MainCanvas.dialogs.selected);

        // What the next start reads: signature, login, password, flags (T9 off 0, sound off 2), line count.
        RecordStore rs = RecordStore.openRecordStore("PlanetA", false);
        ByteArrayInputStream data = new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord());
        rs.closeRecordStore();
        DataIO.readString(data);
        DataIO.readString(data);
        DataIO.readString(data);
        // The flags are 0 + 2 = 2, and the line count is the 2 left by the single RIGHT.
        assertEquals(2, DataIO.readByte(data));
        assertEquals(2, DataIO.readByte(data));

        // Turns T9 and sound back on and saves, so the later methods start with both enabled.
        Emulator.choose(2);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.RIGHT);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.waitForMenu();
        assertTrue(DialogCanvas.textInputEnabled);
        assertTrue(MainCanvas.sound.soundEnabled);
    }

    @Test
    public void c_helpReturnsToMenu() throws Exception {
        Emulator.choose(3);
        Emulator.waitForMessage("Добро пожаловать");
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.waitForMenu();
        assertEquals(3, MainCanvas.dialogs.selected);
    }

    @Test
    public void d_registrationFormAfterRules() throws Exception {
        // The rules come first; the right soft key accepts them and opens the five-item form,
        // where the typed login lands in item 0.
        Emulator.choose(1);
        Emulator.waitForMessage("1. Мат");
        Emulator.press(MainCanvas.softKeyRight);
        assertEquals(5, MainCanvas.dialogs.items.length);
        Emulator.type("newcomer");
        Emulator.down(2);
        // After two moves down, RIGHT sets item 3 to "ж" and LEFT sets it back to "м", and the
        // login in item 0 is unchanged.
        Emulator.action(Canvas.RIGHT);
        assertEquals("ж", MainCanvas.dialogs.getItemText(3));
        assertEquals("newcomer", MainCanvas.dialogs.getItemText(0));
        Emulator.action(Canvas.LEFT);
        assertEquals("м", MainCanvas.dialogs.getItemText(3));
        Emulator.press(MainCanvas.softKeyLeft);
        Emulator.waitForMenu();
    }
}
