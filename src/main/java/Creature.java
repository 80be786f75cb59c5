/*
 * Creature is a world object that is either a single figure (type 128) or a container (type 34)
 * holding child Creatures. The constructors read its record from a stream. modify applies coded
 * change messages that set movement targets, facings, effects, images or parent links. update
 * steps the position each tick toward its target, and paint projects that position isometrically
 * and picks a sprite frame. ImageLoader hands sprites back through onLoaded. Containers pass
 * update on to their children and draw them from their own base and rotation, and linkTo moves a
 * figure between the scene and a container, converting its coordinates between the two frames.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Positions are kept in sixteenths of a tile in posX/posY, with whole tiles in
 * tileX/tileY. Children of a type 34 object store positions relative to the parent, in
 * the parent's unrotated frame.
 */
public final class Creature extends WorldObject implements LoadCallback {
    private Vector children;
    private WorldObject parent;
    /**
     * Unit steps per rotation 0..3, used as a cosine/sine table: rotation 1 gives (0, 1) and
     * rotation 2 gives (-1, 0).
     */
    private int[] dx = {1, 0, -1, 0};
    private int[] dy = {0, 1, 0, -1};

    /**
     * Drawn above a figure; a leading '#' changes its colour in paint.
     */
    String label;
    /**
     * Zero while walking; on arrival it takes restFrame and picks the sprite column in paint.
     */
    private int animStep;
    /**
     * Cell in the smiles image, or -1 when no effect is shown; effectTimer counts painted frames
     * since the effect started.
     */
    private int effectIndex = -1;
    private int effectTimer;
    private int restFrame;
    /**
     * Counts steps and idle ticks alike, so walking and idle frame cycles keep advancing.
     */
    private int stepCount;
    private int prevX;
    private int prevY;
    private int stepSize = 2;
    /**
     * Target position in sixteenths of a tile, the same units as posX/posY.
     */
    private int targetX;
    private int targetY;

    Creature(int type) {
        System.out.println(new StringBuffer().append("Creature.view ").append(type).toString());
        // Types from 60160 up carry the image index as an offset, so 60163 gives image index 3.
        // Lower values leave the object unset.
        if (type >= 60160) {
            imageIndex = type - 60160;
            objectType = 34;
            children = new Vector();
            refreshView();
        }
    }

    Creature(InputStream in, int objType) throws IOException {
        // Type 129 reads a parent id first, then continues as a type 128 record, and joins the
        // parent once its own id and position are read.
        int parentId = -1;
        if (objType == 129) {
            parentId = DataIO.readInt(in);
            objType = 128;
        }
        objectType = objType;
        sizeX = 1;
        sizeY = 1;
        if (objType == 128) {
            id = DataIO.readInt(in);
            tileX = DataIO.readShort(in);
            // Position and target start equal, so the object begins at rest on its tile: tile 5
            // gives 80.
            posX = targetX = tileX << 4;
            tileY = DataIO.readShort(in);
            posY = targetY = tileY << 4;
            rotation = DataIO.readByte(in);
            // Copying the read pose into targetRotation and restFrame makes the first update take
            // the arrival branch and settle into that same pose.
            targetRotation = rotation;
            animStep = DataIO.readByte(in);
            restFrame = animStep;
        } else if (objType == 32 || objType == 33 || objType == 34) {
            id = DataIO.readInt(in);
            tileX = DataIO.readShort(in);
            posX = targetX = tileX << 4;
            tileY = DataIO.readShort(in);
            posY = targetY = tileY << 4;
            rotation = DataIO.readByte(in);
            targetRotation = rotation;
            imageIndex = DataIO.readByte(in);
            // Step in sixteenths per tick: 4 for image 0, else 2. A tile takes 4 or 8 ticks.
            stepSize = imageIndex == 0 ? 4 : 2;
            children = new Vector();
            // A type 33 record embeds exactly one child record, while type 34 carries a count byte
            // and then that many child records.
            if (objType == 33) {
                Creature obj = (Creature) create(in);
                if (obj != null) {
                    obj.parent = this;
                    children.addElement(obj);
                }
            } else if (objType == 34) {
                int count = DataIO.readByte(in);
                for (int i = 0; i < count; i++) {
                    Creature obj = (Creature) WorldObject.create(in);
                    if (obj != null) {
                        obj.parent = this;
                        children.addElement(obj);
                    }
                }
            }
            // Types 32 and 33 become 34 once read, so later code tests only 34, while images are
            // still requested under category 32.
            objectType = 34;
            refreshView();
        } else {
            id = DataIO.readInt(in);
            tileX = DataIO.readShort(in);
            posX = targetX = tileX << 4;
            tileY = DataIO.readShort(in);
            posY = targetY = tileY << 4;
            restFrame = 0;
            targetRotation = 0;
            // Other types only centre the camera on their tile using the isometric projection. For
            // tileX 10, tileY 4 and a 240-wide screen, scrollX = (6 << 4) - 120 = -24.
            GameScreen.scrollX = (tileX - tileY << 4) - MainCanvas.screenWidth / 2;
            GameScreen.scrollY = ((tileX + tileY + 1 << 4) / 2) - MainCanvas.screenHeight / 2;
        }
        // Figure records end with a label and image index, and linking waits until here because
        // linkTo converts the position that has just been read.
        if (objType == 128) {
            label = DataIO.readString(in);
            imageIndex = DataIO.readShort(in);
            refreshView();
            if (parentId != -1) {
                linkTo(parentId);
            }
        }
        System.out.println(new StringBuffer().append("Creature ").append(tileX).append(" ").append(tileY).append(" ").append(rotation).append(" ").append(label).append(" ").append(imageIndex).append(" ").append(posX).append(" ").append(posY).append(" ").append(targetX).append(" ").append(targetY).append(" ").append(sprite).toString());
    }

    /**
     * Figures load from image category 128 and containers from 32. recalcSize runs only if a
     * sprite is already set at this point; otherwise paint draws nothing until onLoaded supplies
     * one.
     */
    private void refreshView() {
        if (objectType == 128) {
            ImageLoader.load(128, imageIndex, this, false);
        } else if (objectType == 34) {
            ImageLoader.load(32, imageIndex, this, false);
        }
        if (sprite != null) {
            recalcSize();
        }
    }

    /**
     * Releases the same category and index pair that refreshView requested.
     */
    public final void unload() {
        if (objectType == 128) {
            ImageLoader.unload(128, imageIndex);
        } else if (objectType == 34) {
            ImageLoader.unload(32, imageIndex);
        }
    }

    /**
     * A figure's tiles are relative to its parent, so the parent's tile is added without rotation:
     * child (1, 2) in parent (10, 5) gives (11, 7).
     */
    final int[] getAbsolutePosition() {
        if (parent != null && objectType == 128) {
            return new int[] { tileX + parent.tileX, tileY + parent.tileY };
        }
        return new int[] { tileX, tileY };
    }

    public final void update() {
        // Keeps the tile held before moving, to detect a tile change below.
        int oldFrameIndex = tileX;
        int oldFrameOffset = tileY;
        // Steps along one axis per tick toward the target, switching axis once aligned
        while (targetRotation != -1) {
            // Facing 0 or 2 moves along X first, otherwise along Y. The loop runs at most twice,
            // since an aligned axis switches the facing and retries once. Target (32, 16) from (0,
            // 0) at stepSize 2 takes 16 ticks in X, then 8 in Y, then an arrival tick.
            if (rotation == 0 || rotation == 2) {
                if (posX < targetX) {
                    posX += stepSize;
                    rotation = 0;
                    animStep = 0;
                    stepCount++;
                } else if (posX > targetX) {
                    posX -= stepSize;
                    rotation = 2;
                    animStep = 0;
                    stepCount++;
                } else if (posY == targetY) {
                    // On arrival the final facing and rest frame come from targetRotation and
                    // restFrame, and -1 marks idle.
                    rotation = targetRotation;
                    animStep = restFrame;
                    targetRotation = -1;
                } else {
                    rotation = 1;
                    continue;
                }
            } else if (posY < targetY) {
                posY += stepSize;
                rotation = 1;
                animStep = 0;
                stepCount++;
            } else if (posY > targetY) {
                posY -= stepSize;
                rotation = 3;
                animStep = 0;
                stepCount++;
            } else if (posX == targetX) {
                rotation = targetRotation;
                animStep = restFrame;
                targetRotation = -1;
            } else {
                rotation = 0;
                continue;
            }
            break;
        }
        // Idle ticks still advance stepCount, which drives the effect and user-data frame cycles.
        if (targetRotation == -1) {
            stepCount++;
        }
        // Integer division: posX 47 gives tile 2, and -8 gives 0 because Java truncates toward
        // zero.
        tileX = posX / 16;
        tileY = posY / 16;
        if (oldFrameIndex != tileX || oldFrameOffset != tileY) {
            // Crossing a tile boundary marks the object unsorted and asks for a depth resort.
            sorted = false;
            GameScreen.needsSort = true;
        }
        // Children move in their own parent-relative coordinates.
        if (objectType == 34) {
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                ((WorldObject) e.nextElement()).update();
            }
        }
    }

    public final void paint(Graphics g) {
        // The negated scroll is the screen base, and the top level adds no rotation.
        paintAt(g, -GameScreen.scrollX, -GameScreen.scrollY, 0);
    }

    private void paintAt(Graphics g, int baseX, int baseY, int baseRotation) {
        // Facing on screen combines the object's own facing with the parent's rotation passed down
        // as baseRotation.
        int rot = (rotation + baseRotation) % 4;
        // Rotates the local offset by baseRotation, then projects isometrically. posX 32, posY
        // 16 at rotation 0 gives px = 16, py = 24 past the base.
        int ax = posX * dx[baseRotation] - posY * dy[baseRotation];
        int ay = posX * dy[baseRotation] + posY * dx[baseRotation];
        int px = ax - ay + baseX;
        int py = (ax + ay) / 2 + baseY;

        // Without a sprite neither the object nor, for containers, its children are drawn.
        if (sprite == null) {
            return;
        }

        if (objectType == 128) {
            int colIdx;
            int animFrame = stepCount;
            // Images whose index modulo 128 falls in 64..127 show column 2, timed by effectTimer,
            // while idle with effect 11 shown.
            if (imageIndex % 128 >= 64 && animStep == 0 && effectIndex == 11 && targetRotation == -1) {
                colIdx = 2;
                animFrame = effectTimer;
            } else {
                colIdx = animStep;
            }
            int frame = -1;
            byte[] ud = sprite.userData;
            if (ud != null) {
                // Row 1 while moving, 0 for the base pose, otherwise colIdx + 1; a result of -1
                // falls through to the fixed tables below.
                frame = readSpriteValue(rot, targetRotation != -1 ? 1 : (colIdx == 0 ? 0 : colIdx + 1), animFrame);
            }
            if (colIdx >= 2) {
                int half;
                if (ud != null) {
                    if (frame == -1) {
                        // User data splits into halves: facings 0/1 use the first half and 2/3 the
                        // second, with a new entry every 3 ticks. With length 8, rot 3 and
                        // animFrame 7 it reads ud[4 + 2].
                        half = ud.length / 2;
                        frame = ud[(rot < 2 ? 0 : half) + animFrame / 3 % half];
                    }
                } else if (imageIndex == 0 || imageIndex == 128) {
                    // Cycles frames 6..8, or 9..11 for facings 2/3, changing every 3 ticks.
                    frame = 6 + stepCount / 3 % 3 + (rot < 2 ? 0 : 3);
                } else if (imageIndex == 64 || imageIndex == 192) {
                    frame = FRAME_OFFSETS[effectTimer / 3 % 4] + (rot < 2 ? 0 : 3);
                } else if (imageIndex == 3) {
                    frame = 8 + stepCount / 3 % 2 + (rot < 2 ? 0 : 2);
                } else if (rot < 2) {
                    frame = 0;
                } else if (imageIndex == 0 || imageIndex == 2 || imageIndex == 4 || imageIndex == 5 || imageIndex == 128) {
                    frame = 3;
                } else {
                    frame = 4;
                }
            } else if (frame == -1) {
                frame = 0;
                if (rot >= 2) {
                    if (ud != null && ud[0] == 16) {
                        // When the first user byte is 16, the back-facing frame sits a quarter of
                        // the way into the parts.
                        frame = sprite.parts.length / 2 / 2;
                    } else if (imageIndex <= 2 || (imageIndex >= 4 && imageIndex < 129) || imageIndex == 130 || imageIndex >= 132) {
                        frame = 3;
                    } else {
                        frame = 4;
                    }
                }
                // Rest pose 1 either uses frames 6/7 for images 10..127 or shifts the base frame
                // by 3.
                if (animStep == 1) {
                    if (imageIndex >= 10 && imageIndex < 128) {
                        frame = rot < 2 ? 6 : 7;
                    } else {
                        frame += 3;
                    }
                } else if (targetRotation != -1) {
                    // While walking, FRAME_OFFSETS cycles 0, 1, 0, 2, each held 3 ticks: stepCount
                    // 3..5 adds 1.
                    frame += FRAME_OFFSETS[stepCount / 3 % 4];
                }
            }
            // Facings 1 and 3 mirror the sprite, so two drawn directions cover four facings.
            sprite.paintPart(g, frame, px, py + 8, (rot != 0 && rot != 2) ? DirectGraphics.FLIP_HORIZONTAL : 0);
            int ny = py - 48;
            if (effectIndex != -1) {
                // Clips to one 16x16 cell and shifts the sheet so cell column effectIndex % 3, row
                // effectIndex / 3 lands there; effect 4 shifts 16 left and 16 up. The effect hides
                // the label and clears after 100 painted frames.
                g.setClip(px - 8, ny - 16 - 2, 16, 16);
                g.drawImage(GameScreen.smilesImage, px - 8 - (effectIndex % 3 << 4), ny - 16 - 2 - (effectIndex / 3 << 4), Graphics.LEFT | Graphics.TOP);
                effectTimer++;
                if (effectTimer >= 100) {
                    effectIndex = -1;
                }
            } else if (GameScreen.notificationsOn) {
                // Resets the clip to the full screen before drawing the label.
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (this == GameScreen.selectedObject) {
                    g.setColor(0, 128, 0);
                } else if (label.length() != 0 && label.charAt(0) == '#') {
                    g.setColor(255, 128, 0);
                } else {
                    g.setColor(255, 0, 0);
                }
                g.drawString(label, px, ny - MainCanvas.fontHeights[0] - 2, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            int frame;
            // Frame 0 faces the front and frame 1 the back; when the first user byte is 25 the
            // back uses frame 2, and frame + 1 is drawn again after the children so they sit
            // between the two layers.
            if (rot < 2) {
                frame = 0;
            } else if (sprite.userData != null && sprite.userData[0] == 25) {
                frame = 2;
            } else {
                frame = 1;
            }
            sprite.paintPart(g, frame, px, py + (imageIndex < 2 ? 8 : 0), (rot != 0 && rot != 2) ? DirectGraphics.FLIP_HORIZONTAL : 0);
            int cx = px;
            int cy = py;
            // Moves the child origin to the footprint corner the rotation puts first: sizeX 3 at
            // rot 1 gives cx = px + 32, cy = py + 16.
            if (rot == 1 || rot == 2) {
                cx = px + (sizeX - 1 << 4);
                cy = py + (sizeX - 1 << 4) / 2;
            }
            if (rot == 2 || rot == 3) {
                cx -= sizeY - 1 << 4;
                cy += (sizeY - 1 << 4) / 2;
            }
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                ((Creature) e.nextElement()).paintAt(g, cx, cy, rot);
            }
            if (sprite.userData != null && sprite.userData[0] == 25) {
                sprite.paintPart(g, frame + 1, px, py, (rot != 0 && rot != 2) ? DirectGraphics.FLIP_HORIZONTAL : 0);
            }
        }
    }

    /**
     * Walk-cycle offsets added to the base frame, indexed every 3 ticks.
     */
    private static int[] FRAME_OFFSETS = {0, 1, 0, 2};

    public final void modify(InputStream in) {
        // The first byte selects which change the rest of the message carries, and each code reads
        // its own fields.
        int code = DataIO.readByte(in);
        System.out.println(new StringBuffer().append("Modification code ").append(this).append(" ").append(code).append(" ").append(objectType).append(" ").append(id).toString());
        if (code == 0) {
            int x = DataIO.readByte(in);
            int y = DataIO.readByte(in);
            targetX = x << 4;
            targetY = y << 4;
            restFrame = DataIO.readByte(in);
            targetRotation = DataIO.readByte(in);
        } else if (code == 1) {
            effectTimer = 0;
            effectIndex = DataIO.readByte(in);
        } else if (code == 2) {
            // targetRotation is left as it is, so an idle object (-1) does not move until another
            // message sets it.
            targetX = DataIO.readShort(in) << 4;
            targetY = DataIO.readShort(in) << 4;
            System.out.println(new StringBuffer().append("Move to ").append(targetX).append(" ").append(targetY).toString());
        } else if (code == 3) {
            prevX = posX;
            prevY = posY;
            stepCount = 0;
            int x = DataIO.readShort(in);
            int y = DataIO.readShort(in);
            targetX = x << 1;
            targetY = y << 1;
            System.out.println(new StringBuffer().append("Move ").append(prevX).append(" ").append(prevY).append(" -> ").append(targetX).append(" ").append(targetY).toString());
            targetRotation = DataIO.readShort(in);
            // Shifts rotation by whole turns until it lies within 180 of targetRotation. For
            // rotation 350 and targetRotation 10, rotation becomes -10.
            while (targetRotation > rotation + 180) {
                rotation += 360;
            }
            while (targetRotation < rotation - 180) {
                rotation -= 360;
            }
        } else if (code == 4) {
            int x = DataIO.readShort(in);
            int y = DataIO.readShort(in);
            targetX = x << 4;
            targetY = y << 4;
            targetRotation = DataIO.readByte(in);
            // Only figure messages carry a rest frame.
            if (objectType == 128) {
                restFrame = DataIO.readByte(in);
            }
        } else if (code == 5) {
            // Unload must run before imageIndex changes, because it releases by the current one.
            unload();
            imageIndex = DataIO.readShort(in);
            ImageLoader.load(128, imageIndex, this, false);
        } else if (code == 6) {
            targetX = DataIO.readShort(in) << 4;
            targetY = DataIO.readShort(in) << 4;
            rotation = DataIO.readByte(in);
            // With targetRotation -1 the object is idle, so it does not walk to this target until
            // a later message sets targetRotation.
            targetRotation = -1;
        } else if (code == 7) {
            int x = DataIO.readShort(in);
            int y = DataIO.readShort(in);
            targetX = x << 1;
            targetY = y << 1;
        } else if (code == 8) {
            linkTo(DataIO.readInt(in));
        } else if (code == 9) {
            linkTo(-1);
        }
    }

    /**
     * With -1, detaches from parent (which must be set) by rotating the relative position by the
     * parent's rotation, adding the parent position and footprint shift as paint does, then
     * returning to the scene. Otherwise it applies the inverse. With parent rotation 1 at (160,
     * 160) and sizeX 1, world (160, 176) becomes relative (0, 16), then rotates to (16, 0);
     * detaching maps (16, 0) back to (0, 16).
     */
    private void linkTo(int newParentId) {
        System.out.println(new StringBuffer().append("Link ").append(id).append(" ").append(parent).append(" with ").append(newParentId).toString());
        if (newParentId == -1) {
            int ox = posX * dx[parent.rotation] - posY * dy[parent.rotation];
            int oy = posX * dy[parent.rotation] + posY * dx[parent.rotation];
            posX = ox;
            posY = oy;
            posX += parent.posX;
            posY += parent.posY;
            if (parent.rotation == 1 || parent.rotation == 2) {
                posX += parent.sizeX - 1 << 4;
            }
            if (parent.rotation == 2 || parent.rotation == 3) {
                posY += parent.sizeY - 1 << 4;
            }
            tileX = posX / 16;
            tileY = posY / 16;
            targetRotation = -1;
            rotation = (rotation + parent.rotation) % 4;
            ((Creature) parent).children.removeElement(this);
            parent = null;
            MainCanvas.gameScene.addObject(this);
        } else {
            WorldObject newParent = MainCanvas.gameScene.findObject(newParentId);
            if (newParent != null && newParent instanceof Creature) {
                ((Creature) newParent).children.addElement(this);
                parent = newParent;
                // Removes the parent's rotation and wraps it: 1 - 3 gives -2, then 2.
                rotation = rotation - newParent.rotation;
                if (rotation < 0) {
                    rotation += 4;
                }
                posX = posX - newParent.posX;
                posY = posY - newParent.posY;
                System.out.println(new StringBuffer().append("Was ").append(posX).append(" ").append(posY).toString());
                if (parent.rotation == 1 || parent.rotation == 2) {
                    posX -= parent.sizeX - 1 << 4;
                }
                if (parent.rotation == 2 || parent.rotation == 3) {
                    posY -= parent.sizeY - 1 << 4;
                }
                System.out.println(new StringBuffer().append("Now2 ").append(posX).append(" ").append(posY).toString());
                int ox = (posX * dx[newParent.rotation]) + (posY * dy[newParent.rotation]);
                int oy = -posX * dy[newParent.rotation] + posY * dx[newParent.rotation];
                posX = ox;
                posY = oy;
                System.out.println(new StringBuffer().append("Now ").append(posX).append(" ").append(posY).toString());
                tileX = posX / 16;
                tileY = posY / 16;
                // Target (0, 0) with targetRotation 0 makes the following updates walk the child
                // to the parent's origin and face it 0 there.
                targetX = 0;
                targetY = 0;
                targetRotation = 0;
                // The child leaves the scene list and is drawn and updated through the parent from
                // now on; if no Creature with that id exists, it stays where it is.
                MainCanvas.gameScene.removeObject(id, false);
            } else {
                NetworkConnection.log(new StringBuffer().append("Cannot join ").append(newParent).toString());
            }
        }
    }

    public final int getSubtype() {
        return 64;
    }

    /**
     * Searches direct children only and returns null for an object with no child list.
     */
    public final WorldObject findById(int id) {
        if (children == null) {
            return null;
        }
        Enumeration e = children.elements();
        do {
            if (!e.hasMoreElements()) break;
            WorldObject child = (WorldObject) e.nextElement();
            if (child.id == id) return child;
        } while (true);
        return null;
    }

    /**
     * Only a first sprite marks the object unsorted and requests a depth resort; a replacement
     * sprite does not.
     */
    public final void onLoaded(Object loadedSprite, int subType) {
        if (sprite == null) {
            sorted = false;
            GameScreen.needsSort = true;
        }
        sprite = (Sprite) loadedSprite;
    }

}
