/*
 * Logs in as "walker" and checks the world screen against the scene the server sends at login. It
 * covers scrolling, walking tile by tile, boarding and leaving the vehicle, using a floor tile and
 * the paint order. It also covers placing a floor, a wall, a chest and a raft from the inventory.
 * Methods run in name order on one session, so the player's tile and the inventory counts carry
 * over. The last two methods feed hand-built records to handlePacket and test DataIO on a stream
 * that is too short.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world: scrolling, walking, the vehicle, using, paint order and placing from the inventory. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * The player's own creature, taken from the selected object right after login; the walking and
     * vehicle tests follow its tile.
     */
    static Creature player;

    @BeforeClass
    public static void enter() throws Exception {
        Emulator.start();
        Emulator.enterWorld("walker");
        player = (Creature) GameScreen.selectedObject;
    }

    static WorldObject object(int id) {
        return MainCanvas.gameScene.findObject(id);
    }

    @Test
    public void a_directionKeysScroll() throws Exception {
        int x = GameScreen.scrollX;
        int key = Main.canvas.getKeyCode(Canvas.RIGHT);
        Main.canvas.keyPressed(key);
        Thread.sleep(300);
        Main.canvas.keyReleased(key);
        assertTrue(GameScreen.scrollX > x + 10);
    }

    /** After five seconds with no direction key, the facing toward the cursor is sent on the walk too. */
    @Test
    public void b_fireOnGroundWalksStepByStepWhenIdle() throws Exception {
        Emulator.waitFor("the idle pause", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.field(MainCanvas.gameScene, "idleTicks")).intValue() >= 100;
            }
        });
        int mark = Emulator.logMark();
        Emulator.aim(5, 7);
        Emulator.fire();
        // A walk is packet 5 with 4 bytes, short x and short y, and the server answers at once
        // with the player already at 5,7.
        Emulator.serverLogged("read 5 len 4", mark);
        boolean between = false;
        long end = System.currentTimeMillis() + 10000;
        while (!(player.tileX == 5 && player.tileY == 7) && System.currentTimeMillis() < end) {
            // The player starts at 3,3, so seeing x = 4 or y in 4..6 before 5,7 shows that the
            // move is drawn tile by tile.
            between |= player.tileX > 3 && player.tileX < 5 || player.tileY > 3 && player.tileY < 7;
            Thread.sleep(10);
        }
        assertEquals(5, player.tileX);
        assertEquals(7, player.tileY);
        assertTrue(between);
    }

    @Test
    public void c_vehicleIsBoardedAndLeft() throws Exception {
        // The vehicle, id 4, stands at 5,3; using it sends the player aboard, and the player is
        // then found among the vehicle's children.
        Emulator.aim(5, 3);
        Emulator.fire();
        Emulator.waitFor("boarding", new Emulator.Condition() {
            public boolean holds() {
                return ((Creature) object(4)).findById(player.id) == player;
            }
        });
        // A second use with the same aim leaves the vehicle, which puts the player back among the
        // scene's objects at the vehicle's tile.
        Emulator.fire();
        Emulator.waitFor("leaving", new Emulator.Condition() {
            public boolean holds() {
                return ((Creature) object(4)).findById(player.id) == null && object(player.id) == player;
            }
        });
        // The stand-in scrolls the view to the player's tile (packet 11), to its top corner.
        Emulator.waitFor("the view on the player", new Emulator.Condition() {
            public boolean holds() {
                // With the player at 5,3, this is 8 * (5 + 3) = 64 minus half the screen height.
                return GameScreen.scrollY == 8 * (5 + 3) - MainCanvas.screenHeight / 2;
            }
        });
    }

    @Test
    public void d_fireOnUsableFloorSendsUse() throws Exception {
        int mark = Emulator.logMark();
        Emulator.aim(8, 1);
        Emulator.fire();
        // Tile 8,1 holds the well, object 11; a use is packet 6 of 5 bytes: one byte and the int
        // id.
        Emulator.serverLogged("read 6 len 5", mark);
    }

    @Test
    public void e_sceneDrawsInPaintOrder() throws Exception {
        Emulator.waitFor("the art", new Emulator.Condition() {
            public boolean holds() {
                // The chest 14 and the building 15 must have their art, and the list must be
                // sorted, before the order is read.
                return object(14).sprite != null && object(15).sprite != null && !GameScreen.needsSort;
            }
        });
        Vector objects = (Vector) Emulator.field(MainCanvas.gameScene, "objects");
        // Floors first, by id; the rest by their footprint: the building at 1,6 after the wall along y.
        assertEquals(10, ((WorldObject) objects.elementAt(0)).id);
        assertEquals(11, ((WorldObject) objects.elementAt(1)).id);
        assertTrue(objects.indexOf(object(13)) < objects.indexOf(object(15)));
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.gameScene.paint(screen.getGraphics());
        Emulator.aim(7, 3);
        int[] pixel = new int[1];
        MainCanvas.gameScene.paint(screen.getGraphics());
        // With the cursor on the chest at 7,3, the pixel 4 below the screen centre is read; the
        // mask drops the alpha that getRGB returns.
        screen.getRGB(pixel, 0, 1, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 4, 1, 1);
        assertTrue((pixel[0] & 0xffffff) != 0xc0c0c0);
    }

    /** The preview turns with its sprite's size, so the turn waits for the sprite. */
    static void waitForSprite(final WorldObject preview) throws Exception {
        Emulator.waitFor("the preview's sprite", new Emulator.Condition() {
            public boolean holds() {
                return preview.sprite != null;
            }
        });
    }

    /** Opens the inventory, picks the entry and uses it: the placement starts. */
    static Object place(int index) throws Exception {
        Emulator.gameMenu(0);
        for (int i = 0; i < index; i++) {
            Emulator.action(Canvas.RIGHT);
        }
        // The first right soft key opens the selected entry and the second uses it; payload is the
        // preview that follows the cursor.
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.press(MainCanvas.softKeyRight);
        assertEquals(24, Emulator.field(MainCanvas.gameScene, "state"));
        return Emulator.field(MainCanvas.gameScene, "payload");
    }

    /**
     * Looks after the mark for the server's packet 8, then for the new object. The server numbers
     * placed objects from 500, and a vehicle is matched on its rotation rather than its flags.
     */
    static void placed(final int type, final int x, final int y, final int flags, int mark) throws Exception {
        Emulator.serverLogged("send 8", mark);
        Emulator.waitFor("the placed object", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Vector objects = (Vector) Emulator.field(MainCanvas.gameScene, "objects");
                for (int i = 0; i < objects.size(); i++) {
                    WorldObject o = (WorldObject) objects.elementAt(i);
                    if (o.id >= 500 && o.objectType == type && o.tileX == x && o.tileY == y
                            && (type == 34 ? o.rotation : o.flags) == flags) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void f_floorIsStretchedAndPlaced() throws Exception {
        int mark = Emulator.logMark();
        // Entry 2 is the floor, id 60673, count 3; the server makes it a type-8 object with sprite
        // 60673 - 60672 = 1.
        Item floor = (Item) place(2);
        Emulator.aim(4, 7);
        assertEquals(4, floor.tileX);
        Emulator.fire();
        Emulator.aim(6, 8);
        // The first fire fixes the corner at 4,7; aiming at 6,8 stretches the floor over x 4..6
        // and y 7..8, 3 by 2.
        assertEquals(3, floor.sizeX);
        assertEquals(2, floor.sizeY);
        Emulator.fire();
        // A floor sends one extra byte, so the flags are 3 | 2 << 8 = 515.
        placed(8, 4, 7, 3 | 2 << 8, mark);
        Emulator.waitFor("the floor taken from the inventory", new Emulator.Condition() {
            public boolean holds() {
                return ((int[]) MainCanvas.gameScene.inventory.elementAt(2))[1] == 2;
            }
        });
    }

    @Test
    public void g_wallFollowsTheLongerAxis() throws Exception {
        int mark = Emulator.logMark();
        Item wall = (Item) place(3);
        Emulator.aim(7, 5);
        Emulator.fire();
        Emulator.aim(6, 8);
        assertEquals(0, wall.sizeX);
        // From 7,5 to 6,8 the y span of 4 tiles is longer than the x span, so the wall has no x
        // size.
        assertEquals(4, wall.sizeY);
        Emulator.fire();
        // 1 << 6 | 4 = 68: the bit that wall 13 also carries, plus the length 4.
        placed(9, 7, 5, 1 << 6 | 4, mark);
    }

    @Test
    public void h_furnitureIsTurnedAndPlaced() throws Exception {
        int mark = Emulator.logMark();
        // Entry 4 is the chest, 61185, placed as type 11; one turn gives flags 1.
        Item chest = (Item) place(4);
        waitForSprite(chest);
        Emulator.aim(3, 8);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.fire();
        placed(11, 3, 8, 1, mark);
    }

    @Test
    public void i_vehicleIsPlacedAndPlacingCancelled() throws Exception {
        int mark = Emulator.logMark();
        // Entry 6 is the raft, 60161, which lies in 60160..60415, so the server writes a type-34
        // record whose rotation is the one turn, 1.
        Creature raft = (Creature) place(6);
        waitForSprite(raft);
        Emulator.aim(8, 8);
        Emulator.press(MainCanvas.softKeyRight);
        Emulator.fire();
        placed(34, 8, 8, 1, mark);

        place(5);
        // Cancelling the building, entry 5, ends placement and leaves no preview.
        Emulator.press(MainCanvas.softKeyLeft);
        assertEquals(0, Emulator.field(MainCanvas.gameScene, "state"));
        assertNull(Emulator.field(MainCanvas.gameScene, "payload"));
    }

    /** A vehicle record (33) whose one passenger is absent, then a passenger (129) who joins it. */
    @Test
    public void j_passengerRecordsJoinTheirVehicle() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The fields follow the server's type-34 vehicle record: int id 40, short x 9, short y 2,
        // rotation 0, sprite 1, and a last byte, here 255.
        DataIO.writeByte(b, 33);
        DataIO.writeInt(b, 40);
        DataIO.writeShort(b, 9);
        DataIO.writeShort(b, 2);
        DataIO.writeByte(b, 0);
        DataIO.writeByte(b, 1);
        DataIO.writeByte(b, 255);
        MainCanvas.gameScene.handlePacket((byte) 8, new ByteArrayInputStream(b.toByteArray()));
        final Creature boat = (Creature) object(40);
        assertNotNull(boat);

        b.reset();
        // Type 129 puts the vehicle's id, 40, before the fields of a type-128 creature: id 41,
        // tile 10,2, two bytes, name and sprite.
        DataIO.writeByte(b, 129);
        DataIO.writeInt(b, 40);
        DataIO.writeInt(b, 41);
        DataIO.writeShort(b, 10);
        DataIO.writeShort(b, 2);
        DataIO.writeByte(b, 1);
        DataIO.writeByte(b, 0);
        DataIO.writeString(b, "Oar");
        DataIO.writeShort(b, 1);
        MainCanvas.gameScene.handlePacket((byte) 8, new ByteArrayInputStream(b.toByteArray()));
        final Creature rower = (Creature) boat.findById(41);
        // The passenger is kept under the boat, not in the scene's list of objects.
        assertFalse(((Vector) Emulator.field(MainCanvas.gameScene, "objects")).contains(rower));
        // From its tile beside the vehicle it walks aboard.
        Emulator.waitFor("the passenger aboard", new Emulator.Condition() {
            public boolean holds() {
                int[] at = rower.getAbsolutePosition();
                return at[0] == 9 && at[1] == 2;
            }
        });
    }

    @Test(expected = IOException.class)
    public void k_dataCutShortIsAnError() throws Exception {
        DataIO.readBytes(new ByteArrayInputStream(new byte[2]), 4);
    }
}
