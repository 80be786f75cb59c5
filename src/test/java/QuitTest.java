/*
 * Starts at the main menu and chooses row 4 to quit. It then waits until the emulator's bridge no
 * longer reports Main.instance as the current MIDlet, and expects canvas state 99.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting ends the MIDlet, so it runs last. */
public class QuitTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMenu();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Emulator.waitForMenu();
        Emulator.choose(4);
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Main.instance;
            }
        });
        assertEquals(99, Main.canvas.state);
    }
}
