/*
 * Holds one sprite sheet read from a stream: the image, a table of rectangular parts with drawing
 * offsets, and any trailing bytes as user data. paintPart draws one part at a screen point,
 * optionally mirrored horizontally. It clips to the part's rectangle and draws the whole sheet
 * shifted so that rectangle lands under the clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    Image image = null;
    int[] parts = null; // pairs: packed source x | y | width | height, then packed signed x/y offsets
    byte[] userData = null;

    /**
     * Reads a 16-bit image byte count, the image bytes and a part count byte, then an int and a
     * 16-bit value per part. Everything left in the stream is kept as user data, which stays null
     * when nothing remains.
     */
    Sprite(InputStream stream) {
        try {
            int size = DataIO.readShort(stream);
            byte[] data = new byte[size]; // image
            int offset = 0;

            while (offset < size) {
                offset += stream.read(data, offset, size - offset);
            }

            image = Image.createImage(data, 0, size);
            // Each part takes two slots, so the array is twice the count.
            parts = new int[DataIO.readByte(stream) << 1];

            for (offset = 0; offset < parts.length; offset += 2) {
                parts[offset] = DataIO.readInt(stream);
                parts[offset + 1] = DataIO.readShort(stream);
            }

            ByteArrayOutputStream userBytes = new ByteArrayOutputStream();

            int read;
            while ((read = stream.read()) != -1) {
                System.out.println("User data set " + read);
                userBytes.write(read);
            }

            if (userBytes.size() != 0) {
                userData = userBytes.toByteArray();
            }

            userBytes.close();
        } catch (Throwable e) {
            // Any failure, checked or not, leaves the constructor unchanged, so the constructor
            // declares no exception.
            throw Sprite.<RuntimeException>rethrowUnchecked(e);
        }

    }

    public final void paintPart(Graphics graphics, int index, int x, int y, int transform) {
        index <<= 1;
        if (index >= parts.length) {
            return;
        } else {
            int offsetX;
            // Offsets are signed bytes: a stored 0xFE05 gives offsetX 5 and offsetY 254 - 256 =
            // -2.
            if ((offsetX = parts[index + 1] & 255) >= 128) {
                offsetX -= 256;
            }

            int offsetY;
            if ((offsetY = parts[index + 1] >> 8 & 255) >= 128) {
                offsetY -= 256;
            }

            int drawX = x + offsetX;
            int drawY = y + offsetY;
            int width = parts[index] >> 16 & 255;
            int height = parts[index] >>> 24;
            if (transform == DirectGraphics.FLIP_HORIZONTAL) {
                // Mirrors the part around x. With x 100, offsetX 5 and width 20, the part covers
                // 75 to 95 instead of 105 to 125.
                drawX -= offsetX * 2 + width;
            }

            // Parts wholly off screen are skipped. The clip is left set to the part's rectangle
            // afterwards.
            if (drawX < MainCanvas.screenWidth && drawY < MainCanvas.screenHeight) {
                if (drawX + width <= 0 || drawY + height <= 0) {
                    return;
                }

                int srcX = parts[index] & 255;
                int srcY = parts[index] >> 8 & 255;
                graphics.setClip(drawX, drawY, width, height);
                if (transform == DirectGraphics.FLIP_HORIZONTAL) {
                    // In the mirrored sheet, source column srcX sits at image width - srcX -
                    // width, so that is the shift used.
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - srcY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP, 0);
                }

            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
