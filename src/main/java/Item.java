import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing that stands in the world: a floor (8), a wall (9), a building (14) or any other item.
 * Its image index is kept in imageIndex, as Creature keeps its sprite index. A floor's flags hold
 * its width in the low byte and its depth in the high byte; a wall's its length in the low six bits
 * and its orientation in bits 6-7; any other item's its orientation in the low byte and its size
 * code in the high byte.
 */
public final class Item extends WorldObject implements LoadCallback {
    // Footprint in tiles by size code, for sprites that carry no size of their own.
    static int[] sizeXTable = {1, 1, 2, 2, 3, 3, 4};
    /**
     * Same index as sizeXTable: code 4 gives a footprint of 3 by 2 tiles, code 6 one of 4 by 4.
     */
    static int[] sizeYTable = {1, 2, 1, 2, 2, 3, 4};

    // For a floor, 255 marks an object to use; any other value is ground to walk on.
    int variant;
    // The image of a floor or a wall; other items draw their sprite.
    private Image image;

    /**
     * Reads the record that follows the type byte: int id, short x, short y, short flags, short
     * image index, and for a floor one byte more, the variant.
     */
    Item(InputStream in, int type) throws IOException {
        objectType = type;
        id = DataIO.readInt(in);
        tileX = DataIO.readShort(in);
        tileY = DataIO.readShort(in);
        flags = DataIO.readShort(in);
        imageIndex = DataIO.readShort(in);
        // Only a floor carries the variant byte. write() adds it under the same test, or every
        // record after this one would be read out of step.
        if (type == 8) {
            variant = DataIO.readByte(in);
        }
        // Runs last, because load() reads objectType, flags and imageIndex.
        load();
    }

    /**
     * The placement preview of an inventory id: 60672.. floor, 60928.. wall, 61184.. furniture,
     * 61312.. building, the image index being the id less that base. Floors and walls start one
     * tile long.
     */
    Item(int inventoryId) {
        // Highest base first: each range runs up to the next base. 61200 gives type 11 with image
        // index 16.
        if (inventoryId >= 61312) {
            objectType = 14;
            imageIndex = inventoryId - 61312;
        } else if (inventoryId >= 61184) {
            objectType = 11;
            imageIndex = inventoryId - 61184;
        } else if (inventoryId >= 60928) {
            objectType = 9;
            imageIndex = inventoryId - 60928;
            // Length 1 at orientation 0, so the wall runs along x.
            flags = 1;
        } else {
            objectType = 8;
            imageIndex = inventoryId - 60672;
            // Width 1 in the low byte and depth 1 in the high byte, 257 in all.
            flags = 1 | 1 << 8;
        }
        load();
    }

    /**
     * Writes one record, type byte first, as WorldObject.create and the constructor read it.
     */
    static void write(OutputStream out, int type, int id, int x, int y, int flags, int index, int variant) throws IOException {
        // The type byte comes first because WorldObject.create reads it to pick the class. The
        // constructor reads only what follows it.
        DataIO.writeByte(out, type);
        DataIO.writeInt(out, id);
        DataIO.writeShort(out, x);
        DataIO.writeShort(out, y);
        DataIO.writeShort(out, flags);
        DataIO.writeShort(out, index);
        if (type == 8) {
            DataIO.writeByte(out, variant);
        }
    }

    private void load() {
        // Items other than floors and walls stay 1 by 1 until their sprite arrives in onLoaded().
        sizeX = 1;
        sizeY = 1;
        if (objectType == 8 || objectType == 9) {
            setExtent();
        }
        ImageLoader.load(imageType(), imageIndex, this, false);
    }

    // ImageLoader's type: 0 floor image, 1 wall image, 3 building sprite, 2 any other sprite.
    private int imageType() {
        return objectType == 8 ? 0 : objectType == 9 ? 1 : objectType == 14 ? 3 : 2;
    }

    // A floor covers width by depth tiles; a wall runs along x at orientation 0 and 2, along y at
    // 1 and 3, as rotate() sets it.
    private void setExtent() {
        if (objectType == 8) {
            sizeX = flags & 255;
            sizeY = flags >> 8 & 255;
        } else if ((flags >> 6 & 1) == 0) {
            sizeX = flags & 63;
            // A wall has no depth across its run, so one axis is always 0.
            sizeY = 0;
        } else {
            sizeX = 0;
            sizeY = flags & 63;
        }
    }

    /**
     * Second step of placing a floor or a wall: the first tile, kept in posX/posY since the
     * first step, stays, and the item stretches to the given tile. A wall follows the longer
     * axis.
     */
    final void moveTo(int toX, int toY) {
        // posX and posY hold the tile times 16: posX 48 is tile 3.
        int startX = posX >> 4;
        int startY = posY >> 4;
        // Both end tiles count: dragging from tile 2 to tile 5 gives a length of 4.
        int lengthX = Math.abs(toX - startX) + 1;
        int lengthY = Math.abs(toY - startY) + 1;
        // The item is anchored at the lower corner, so dragging back past the first tile still
        // covers both.
        tileX = Math.min(startX, toX);
        tileY = Math.min(startY, toY);
        if (objectType == 8) {
            // Each side is capped at 255 so the width cannot spill into the depth byte.
            flags = Math.min(lengthY, 255) << 8 | Math.min(lengthX, 255);
        } else if (lengthX >= lengthY) {
            // The wall keeps its first row and drops the shorter distance. From (2,2) to (6,3) it
            // runs 5 tiles along x at y 2.
            tileY = startY;
            // The cap of 63 keeps the length out of the orientation bits. Orientation 0 means
            // along x.
            flags = Math.min(lengthX, 63);
        } else {
            tileX = startX;
            // Bit 6 set is orientation 1, along y.
            flags = 1 << 6 | Math.min(lengthY, 63);
        }
        setExtent();
    }

    public final void paint(Graphics g) {
        // Isometric projection: tile (3,1) lands at 32,32 before scrolling.
        int px = 16 * (tileX - tileY) - GameScreen.scrollX;
        int py = 8 * (tileX + tileY) - GameScreen.scrollY;
        if (objectType == 8 || objectType == 9) {
            if (image == null) {
                return;
            }
            // Clipped to the whole screen, whatever clip earlier painting left behind.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (objectType == 8) {
                // One image on each tile, its top corner at the tile's top corner.
                for (int i = 0; i < sizeX; i++) {
                    for (int j = 0; j < sizeY; j++) {
                        g.drawImage(image, px + 16 * (i - j) - 16, py + 8 * (i + j), Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                // One image on each tile of the length, standing on the tile's far edges;
                // mirrored along y.
                boolean alongY = (flags >> 6 & 1) != 0;
                // A wall of length 0 draws nothing.
                for (int i = 0; i < (flags & 63); i++) {
                    int x = alongY ? px - 16 * i : px + 16 * i;
                    DirectUtils.getDirectGraphics(g).drawImage(image, x - 16, py + 8 * i + 16, Graphics.LEFT | Graphics.BOTTOM, alongY ? DirectGraphics.FLIP_HORIZONTAL : 0);
                }
            }
        } else if (sprite != null) {
            int orientation = flags & 255;
            // Orientations 0 and 1 use frame 0, and 2 and 3 use frame 1. The odd ones are mirrored
            // below, so two frames give four facings.
            int frame = orientation < 2 ? 0 : 1;
            if (sprite.userData != null) {
                frame = readSpriteValue(orientation, frame, GameScreen.tickCount);
            }
            sprite.paintPart(g, frame, px, py + 8, (orientation == 1 || orientation == 3) ? DirectGraphics.FLIP_HORIZONTAL : 0);
        }
    }

    public final void unload() {
        ImageLoader.unload(imageType(), imageIndex);
    }

    /**
     * Items change only by being removed (packet 12) and added anew (packet 8); a modification
     * carries nothing for them.
     */
    public final void modify(InputStream in) {
    }

    // Floors lie under everything; the rest sort by their footprint, as creatures do.
    public final int getSubtype() {
        return objectType == 8 ? 0 : 64;
    }

    public final void onLoaded(Object loaded, int index) {
        if (loaded instanceof Sprite) {
            sprite = (Sprite) loaded;
            // The size depends on the sprite, so it is worked out again once the sprite is here.
            recalcSize();
        } else {
            image = (Image) loaded;
        }
        // A new image or size changes the draw order, so the scene is sorted again.
        sorted = false;
        GameScreen.needsSort = true;
    }
}
