/*
 * Loads the cloud sprite from a bundled resource and builds an 18-slot frame table in six groups
 * of three, with the first slot of each group set to -1; any failure is silently ignored.
 */
import java.io.InputStream;

public final class CloudLayer {

    CloudLayer() {
        try {
            InputStream inputstream = Main.canvas.getClass().getResourceAsStream("/img/clouds.img");
            clouds = new Sprite(inputstream);
            inputstream.close();
            frameTable = new int[18];
            for (int i = 0; i < frameTable.length; i += 3) {
                frameTable[i + 0] = -1;
            }
        } catch (Exception exception) {
        }
    }

    private Sprite clouds;
    private int frameTable[];
}
