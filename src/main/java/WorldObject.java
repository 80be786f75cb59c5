/*
 * Base for objects placed on the game map, with a factory that reads a type byte and builds a
 * Creature or an Item from the rest of the stream. Its shared helpers derive an object's footprint
 * in tiles from sprite user data or item tables. They also rotate objects whose type allows it,
 * and pick which sprite part to draw for a given direction, part and frame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class WorldObject {
    boolean sorted = true;
    boolean controlled = false;
    int objectType;
    int id = -1;
    int tileX;
    int tileY;
    int sizeX;
    int sizeY;
    int layer;
    int flagsHigh;
    int targetRotation;
    int posX;
    int posY;
    int rotation;
    int imageIndex;
    int flags;
    Sprite sprite;

    // Reads the object type and builds the matching subclass; type 255 yields no object.
    static WorldObject create(InputStream stream) throws IOException {
        int type = DataIO.readByte(stream);
        System.out.println("Game.addObject " + type);

        // Types 128, 129, 32, 33 and 34 become creatures; any other type except 255 becomes an
        // item, which reads its own data from the stream.
        if (type == 128 || type == 129) {
            return new Creature(stream, type);
        } else if (type == 32 || type == 34) {
            return new Creature(stream, type);
        } else if (type == 33) {
            return new Creature(stream, type);
        } else if (type == 255) {
            return null;
        } else {
            return new Item(stream, type);
        }
    }

    /**
     * The base unload, paint and modify only print a message, and update does nothing.
     */
    public void unload() {
        System.out.println("WorldObject.unload cannot be called!!!");
    }

    public void update() {

    }

    public void paint(Graphics graphics) {
        System.out.println("WorldObject.paint cannot be called!!!");
    }

    public void modify(InputStream stream) {
        System.out.println("WorldObject.modify cannot be called!!!");
    }

    public int getSubtype() {
        return -1;
    }

    /**
     * Sprite user data whose first byte is below 16 holds width and height in bytes 0 and 1;
     * otherwise byte 0 is a format code and the size sits in bytes 1 and 2. Type 128 ignores user
     * data, and without it creatures are 1 by 1. Orientation 1 or 3 swaps the sides, so a 2 by 3
     * item with flags low byte 1 becomes 3 by 2.
     */
    protected final void recalcSize() {
        System.out.println("User data " + sprite.userData);

        if (sprite.userData != null && objectType != 128) {
            if (sprite.userData[0] < 16) {
                sizeX = sprite.userData[0];
                sizeY = sprite.userData[1];
            } else {
                sizeX = sprite.userData[1];
                sizeY = sprite.userData[2];
            }
        } else {
            if (this instanceof Creature) {
                sizeX = 1;
                sizeY = 1;
            } else {
                sizeX = Item.sizeXTable[flags >> 8 & 255];
                sizeY = Item.sizeYTable[flags >> 8 & 255];
            }
        }

        int orientation;
        if (this instanceof Creature) {
            orientation = rotation;
        } else {
            orientation = flags & 255;
        }

        if (orientation == 1 || orientation == 3) {
            int tmp = sizeX;
            sizeX = sizeY;
            sizeY = tmp;
        }

    }

    /**
     * Type 9 keeps its orientation in flags bits 6-7 and a length in bits 0-5. For example, flags
     * 0x0105 turns from orientation 0 to 1, becoming 0x0145 with sizeX 0 and sizeY 5. Types 11 and
     * 14 cycle the low byte of flags and type 34 cycles the rotation field, both recomputing size.
     * Other types do not turn.
     */
    public final void rotate() {
        int orientation;
        if (objectType == 9) {
            orientation = flags >> 6 & 3;
            orientation = (orientation + 1) % 4;
            flags = flags & 0xff3f | orientation << 6;
            if (orientation != 0 && orientation != 2) {
                sizeX = 0;
                sizeY = flags & 63;
            } else {
                sizeX = flags & 63;
                sizeY = 0;
            }
        } else if (objectType != 11 && objectType != 14) {
            if (objectType == 34) {
                rotation = (rotation + 1) % 4;
                recalcSize();
            }
        } else {
            flags = flags & 0xff00 | ((flags & 255) + 1) % 4;
            recalcSize();
        }

        System.out.println("Rotate " + rotation);
    }

    /**
     * Formats 16 to 18 store, after a header of 1 byte for type 128 or 3 otherwise, one list per
     * part: a count byte, then entries. Creatures with format 16 or 17 have no list for parts 0 to
     * 2 and get -1. Each entry lasts 3 frames: for an item with data {16, w, h, 2, 5, 6, 3, 7, 8,
     * 9}, part 1 at frame 7 reaches offset 6 and takes entry 7 / 3 % 3 = 2, the value 9. Formats
     * 16 and 18 add half the part count for directions 2 and up.
     */
    protected final int readSpriteValue(int direction, int partIndex, int frame) {
        if (sprite.userData[0] != 16 && sprite.userData[0] != 17 && sprite.userData[0] != 18) {
            if (this instanceof Item) {
                return partIndex;
            } else {
                return -1;
            }
        } else {
            int offset = objectType == 128 ? 1 : 3;
            if (this instanceof Creature && (sprite.userData[0] == 16 || sprite.userData[0] == 17)) {
                if (partIndex < 3) {
                    return -1;
                }

                partIndex -= 3;
            }

            for (int i = 0; i != partIndex; ++i) {
                offset += sprite.userData[offset] + 1;
            }

            partIndex = sprite.userData[frame / 3 % sprite.userData[offset] + offset + 1];
            if ((sprite.userData[0] == 16 || sprite.userData[0] == 18) && direction >= 2) {
                partIndex += sprite.parts.length / 2 / 2;
            }

            return partIndex;
        }
    }
}
