/*
 * Runs a background thread that turns queued requests into decoded images or sprites, kept in a
 * reference-counted list keyed by type in the low byte and index in the bits above. load and
 * unload append to pendingRequests under its lock. run drains that queue and, for each load,
 * reuses a held object, decodes a bundled resource, falls back to a locally stored record, or asks
 * over the network and parks the request at the queue head. onDataReceived saves the reply and
 * clears waitingForData so the parked request retries. start must come before any request is
 * served, and stop ends the loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable {

    /**
     * The loop below runs until stop() nulls activeObjects, so start must run before any request
     * is processed.
     */
    public static void start() {
        // A non-null activeObjects keeps run looping; each entry is an Object[] of {int[]{key,
        // reference count}, decoded object}.
        activeObjects = new Vector();
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    public static void stop() {
        // run sees the null at its next outer-loop check and exits; pendingRequests is not
        // cleared, so queued requests wait for the next start.
        activeObjects = null;
        // Data asked for and not yet received goes with the world, or the next world waits for it.
        waitingForData = false;
        inFlightRequests.removeAllElements();
    }

    public final void run() {
        while (activeObjects != null) {
            try {
                // While waitingForData is set nothing is dequeued, so one resource awaiting
                // network data holds back every later request until it arrives.
                while (!waitingForData) {
                    Object struct[] = null;
                    // load and unload append from other threads, so the head is read and removed
                    // under the same lock.
                    synchronized (pendingRequests) {
                        if (pendingRequests.size() == 0) {
                            break;
                        }
                        struct = (Object[]) pendingRequests.elementAt(0);
                        pendingRequests.removeElementAt(0);
                    }
                    // Unload request by object reference
                    if (!(struct[0] instanceof Integer)) {
                        // The first entry holding this exact instance loses one reference and is
                        // removed at zero; an instance not held is ignored.
                        for (int ix = 0; ix < activeObjects.size(); ix++) {
                            Object pair[] = (Object[]) activeObjects.elementAt(ix);
                            int info[] = (int[]) pair[0];
                            if (pair[1] == struct[0]) {
                                info[1]--;
                                if (info[1] == 0) {
                                    activeObjects.removeElementAt(ix);
                                }
                                break;
                            }
                        }

                        continue;
                    }
                    Integer key = (Integer) struct[0];
                    LoadCallback onLoad = null;
                    // Load requests carry a callback; unload requests have one element, so onLoad
                    // stays null and the request releases by key.
                    if (struct.length == 2) {
                        onLoad = (LoadCallback) struct[1];
                    }
                    // Key -1 with a callback is answered at once with null and index -1; nothing
                    // is looked up or cached.
                    if (key.intValue() == -1 && onLoad != null) {
                        onLoad.onLoaded(null, -1);
                        continue;
                    }
                    // Example: key 5378 splits into type 5378 & 0xff = 2 and index 5378 >> 8 = 21.
                    int type = key.intValue() & 0xff;
                    int index = key.intValue() >> 8;
                    System.out.println((new StringBuffer()).append("loadLoop. Next ").append(onLoad).append(" ").append(type).append(" ").append(index).toString());
                    boolean found = false;
                    for (int ix = 0; ix < activeObjects.size(); ix++) {
                        Object pair[] = (Object[]) activeObjects.elementAt(ix);
                        int info[] = (int[]) pair[0];
                        // Matching compares the stored key's low 24 bits with the full request
                        // key.
                        if ((info[0] & 0xffffff) != key.intValue()) {
                            continue;
                        }
                        found = true;
                        // No callback means a release: drop one reference and remove the entry
                        // when none remain.
                        if (onLoad == null) {
                            info[1]--;
                            if (info[1] == 0) {
                                activeObjects.removeElementAt(ix);
                            }
                        } else {
                            // A load of a held object adds a reference and returns the same
                            // instance, so every load needs its own unload.
                            info[1]++;
                            System.out.println((new StringBuffer()).append("Found ").append(pair[1]).toString());
                            onLoad.onLoaded(pair[1], index);
                        }
                        break;
                    }

                    if (found) {
                        System.out.println((new StringBuffer()).append("Game.loadObject found in active ").append(type).append(" ").append(index).toString());
                        continue;
                    }
                    // A release of an object that is not held has nothing to release.
                    if (onLoad == null) {
                        continue;
                    }
                    Object obj = null;
                    // Combinations not matched below keep this path, for example type 2 with index
                    // 64 or type 3 with index 10.
                    String path = "/unknown";
                    try {
                        if (type == 0) {
                            path = (new StringBuffer()).append("/img/f").append(index).append(".").append("png").toString();
                        } else if (type == 1) {
                            path = (new StringBuffer()).append("/img/w").append(index).append(".").append("png").toString();
                        } else if (type == 2 && index < 64) {
                            path = (new StringBuffer()).append("/img/i").append(index).append(".").append("img").toString();
                        } else if (type == 3 && index >= 64) {
                            path = (new StringBuffer()).append("/img/i").append(index).append(".").append("img").toString();
                        } else if (type == 32) {
                            path = (new StringBuffer()).append("/img/t").append(index).append(".").append("img").toString();
                        } else if (type == 128) {
                            path = (new StringBuffer()).append("/img/c").append(index).append(".").append("img").toString();
                        }
                        System.out.println((new StringBuffer()).append("Game.loadLoop ").append(type).append(" ").append(index).append(" ").append(path).toString());
                        // If nothing exists at the path, getResourceAsStream returns null and the
                        // decode or close that follows throws, sending the request to the fallback
                        // below.
                        InputStream is = Main.canvas.getClass().getResourceAsStream(path);
                        obj = decode(type, is);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            InputStream is = null;
                            // Not bundled: try the local store, otherwise request it and retry later
                            if ((is = MainCanvas.loadRecord(type, index)) == null) {
                                synchronized (pendingRequests) {
                                    // Put back at the head so it is retried first once the data
                                    // has been saved locally.
                                    pendingRequests.insertElementAt(struct, 0);
                                }
                                // Only one network request goes out per key while it is in flight;
                                // later passes just requeue and stop.
                                if (!inFlightRequests.contains(key)) {
                                    inFlightRequests.addElement(key);
                                    // Keeps the inner loop from dequeuing until onDataReceived
                                    // clears the flag.
                                    waitingForData = true;
                                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                    // Request body: the byte 16, the type as a byte, then the
                                    // index as an int, sent with message code 30.
                                    DataIO.writeByte(bo, 16);
                                    DataIO.writeByte(bo, type);
                                    DataIO.writeInt(bo, index);
                                    MainCanvas.network.send((byte) 30, bo.toByteArray());
                                    bo.close();
                                }
                                // Leaves the drain; the outer loop sleeps and checks again.
                                break;
                            }
                            obj = decode(type, is);
                            is.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            MainCanvas.dialogs.appendConsole((new StringBuffer()).append("loadLoop: ").append(e2.getMessage()).toString(), 0);
                        }
                    }
                    synchronized (pendingRequests) {
                        // Type 31 goes to the callback without being cached, so no later load
                        // finds it; every other type is stored with one reference.
                        switch (type) {
                            case 31:
                                break;

                            case 2:
                            case 3:
                            case 32:
                            case 128:
                                activeObjects.addElement(new Object[]{
                                            new int[]{
                                                key.intValue(), 1
                                            }, obj
                                        });
                                break;

                            case 0:
                            case 1:
                            default:
                                activeObjects.addElement(new Object[]{
                                            new int[]{
                                                key.intValue(), 1
                                            }, obj
                                        });
                                break;
                        }
                    }
                    System.out.println((new StringBuffer()).append("Game.loadLoop onLoad ").append(onLoad).append(" ").append(obj).toString());
                    // Reached only for requests with a callback.
                    onLoad.onLoaded(obj, index);
                }
            } catch (Exception e) {
                // Any exception ends this pass; the request already taken off the queue is not
                // retried.
                MainCanvas.dialogs.appendConsole((new StringBuffer()).append("loadLoop run: ").append(e.getMessage()).toString(), 0);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    /**
     * Pairs the data with the oldest key in flight, so replies must come back in the order
     * requests were sent; with nothing in flight elementAt throws. The data is saved under that
     * type and index, and clearing the flag lets run retry the parked request against the local
     * store.
     */
    public static synchronized void onDataReceived(byte[] data) {
        int key = ((Integer) inFlightRequests.elementAt(0)).intValue();
        inFlightRequests.removeElementAt(0);
        MainCanvas.saveRecord(key & 0xff, key >> 8, data);
        waitingForData = false;
    }

    private static Object decode(int type, InputStream is) throws IOException {
        // Types 0, 1, 31 and any negative type decode as an Image; all others as a Sprite.
        if (type < 2 || type == 31) {
            return Image.createImage(is);
        } else {
            return new Sprite(is);
        }
    }

    /**
     * Queues a load; the callback later runs on the loader thread with the object and index.
     * Example: type 1, index 3 gives key 1 | 768 = 769.
     */
    static void load(int type, int index, LoadCallback onLoad, boolean protect) {
        System.out.println((new StringBuffer()).append("Game.loadObject by type ").append(type).append(" ").append(index).append(" ").append(onLoad).append(" ").append(false).toString());
        // Type in the low byte, index above it
        int key = type | index << 8;
        // Type -1 ignores the index and becomes key -1, which run answers with null.
        if (type == -1) {
            key = -1;
        }
        synchronized (pendingRequests) {
            pendingRequests.addElement(new Object[]{
                        new Integer(key), onLoad
                    });
        }
    }

    static void unload(int type, int index) {
        System.out.println((new StringBuffer()).append("unloadObject  ").append(type).append(" ").append(index).toString());
        int key = type | index << 8;
        synchronized (pendingRequests) {
            pendingRequests.addElement(new Object[]{
                        new Integer(key)
                    });
        }
    }

    private static ImageLoader loader = new ImageLoader();
    private static Thread loaderThread;
    private static Vector activeObjects;
    /**
     * FIFO of Object[] requests: {Integer key, callback} to load, {Integer key} to release by key,
     * or {held object} to release by reference.
     */
    private static Vector pendingRequests = new Vector();
    /**
     * Keys sent over the network and not yet answered, oldest first; onDataReceived consumes from
     * the front.
     */
    private static Vector inFlightRequests = new Vector();
    /**
     * volatile because onDataReceived and stop set it from other threads while run polls it.
     */
    private static volatile boolean waitingForData = false;

}
