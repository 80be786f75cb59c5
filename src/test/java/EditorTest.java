import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** With T9 off, text is typed with the keys on the canvas itself. */
public class EditorTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMenu();
    }

    /** Presses the keys; '>' is RIGHT. */
    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) == '>') {
                Emulator.action(Canvas.RIGHT);
            } else {
                Emulator.press(digits.charAt(i));
            }
        }
    }

    /** Opens the field in the editor and deletes what it holds with the left soft key. */
    static void edit() throws Exception {
        Emulator.fire();
        while (((String) Emulator.field(MainCanvas.dialogs, "text")).length() > 0) {
            Emulator.press(MainCanvas.softKeyLeft);
        }
    }

    @Test
    public void loginTypedWithKeys() throws Exception {
        Emulator.waitForMenu();
        Emulator.choose(2);
        // LEFT switches phone text input off. The last steps switch it back on with RIGHT and
        // check it, so the later classes use the text box again.
        Emulator.action(Canvas.LEFT);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.choose(0);

        // '#' switches to capitals and shows their hint; four presses of 4 give its digit.
        edit();
        keys("#4444");
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Painted once while the capitals hint shows; nothing is asserted on it.
        MainCanvas.dialogs.paint(screen.getGraphics());
        keys("23");
        // 2 gives A and 3 gives D. The left soft key deletes the D, leaving 4A.
        Emulator.press(MainCanvas.softKeyLeft);
        Emulator.fire();
        assertEquals("4A", MainCanvas.dialogs.getItemText(0));

        // The login and password of the account made before; RIGHT ends a letter before the
        // next one on the same key.
        edit();
        // 9 w, 2 a, 555 l, RIGHT, 55 k, 33 e, 777 r.
        keys("###92555>5533777");
        Emulator.fire();
        assertEquals("walker", MainCanvas.dialogs.getItemText(0));
        Emulator.action(Canvas.DOWN);
        edit();
        // 7777 s, 33 e, 222 c, 777 r, then one press of 3.
        keys("7777332227773");
        // The next 3 goes on with the same press and turns d into e; 8 gives t.
        keys("38");
        Emulator.fire();
        assertEquals("secret", MainCanvas.dialogs.getItemText(1));
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.waitForWorld();
        assertEquals("walker", ((Creature) GameScreen.selectedObject).label);

        Emulator.toMainMenu();
        Emulator.choose(2);
        Emulator.action(Canvas.RIGHT);
        Emulator.press(MainCanvas.softKeyRight);
        assertTrue(DialogCanvas.textInputEnabled);
    }
}
