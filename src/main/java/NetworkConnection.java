/*
 * Keeps one socket connection to the game server and frames packets over it with two threads that
 * share this object as their Runnable. The sender thread, created by the caller, opens the
 * connection and starts the reader. It then writes queued packets whenever send notifies it or a
 * one-second wait ends. The reader thread parses incoming frames and hands each body to the menu
 * or the game scene, depending on the canvas state. close marks the connection closed and stops
 * both loops. A failure not caused by close is reported to the current scene as command -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkConnection implements Runnable {
    private String serverUrl = "socket://203.0.113.10:12015";
    /**
     * Counts bytes sent and received, each packet counted as its body plus the 4-byte header.
     */
    private int trafficBytes = 0;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private boolean connected = false;
    /**
     * Set by close before the streams are shut, so the exception this causes in a running thread
     * is recognised and not reported as a failure.
     */
    private boolean closed = false;
    Thread sender = null;
    private Thread readerThread = null;
    /**
     * Pending packets, each a two-element array: a one-byte array holding the command, and the
     * body.
     */
    Vector queue = new Vector();
    /**
     * While true, the reader sleeps in 100 ms steps after each packet, holding back further
     * dispatch.
     */
    public boolean paused;

    public NetworkConnection() {
        paused = false;
        // A Server-URL attribute of the MIDlet, when present, names the server instead.
        String url = Main.instance.getAppProperty("Server-URL");
        if (url != null) {
            serverUrl = url;
        }
    }

    final void close() {
        try {
            System.out.println("Closing connection");
            // The exception is thrown only to print the calling stack. The actual closing runs in
            // the catch block.
            throw new Exception("Close stacktrace");
        } catch (Exception e) {
            e.printStackTrace();
            this.closed = true;
            this.connected = false;

            try {
                if (this.output != null) {
                    this.output.close();
                }

                if (this.input != null) {
                    this.input.close();
                }
                
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }

            System.out.println("Connection closed");
        }
    }

    public final void run() {
        // Both threads run this method. Comparing the current thread with sender picks the writing
        // role; any other thread reads.
        Thread current = Thread.currentThread();

        try {
            if (current == this.sender) {
                System.out.println("Open");
                // A restarted sender first shuts the streams of the previous connection.
                if (this.input != null) {
                    this.input.close();
                }
                
                if (this.output != null) {
                    this.output.close();
                }
                
                if (this.connection != null) {
                    this.connection.close();
                }

                // closed is cleared before connecting, so a later failure counts as unexpected.
                this.closed = false;
                this.connection = (StreamConnection) Connector.open(this.serverUrl, Connector.READ_WRITE);
                this.input = this.connection.openInputStream();
                this.output = this.connection.openOutputStream();
                this.connected = true;
                System.out.println("Connected");

                // The reader starts only after both streams exist, since it reads input at once.
                this.readerThread = new Thread(this);
                this.readerThread.start();

                // A sender whose connection was replaced within its wait stops, and it waits on
                // its own thread: two senders would write the same packets, and waiting on the
                // new thread without holding it throws.
                while (this.connected && current == this.sender) {
                    synchronized (current) {
                        current.wait(1000L);
                    }

                    while (this.queue.size() > 0) {
                        byte[][] packet = (byte[][]) queue.elementAt(0);
                        System.out.println("write " + packet[0][0] + " " + packet[1].length);
                        // Frame header: marker 42, the command byte, then the body length as low
                        // byte and high byte. A 300-byte body under command 1 gives 42, 1, 44, 1.
                        output.write(new byte[]{42, packet[0][0], (byte) packet[1].length, (byte) (packet[1].length >> 8)});
                        output.write(packet[1]);
                        output.flush();
                        this.trafficBytes += packet[1].length + 4;
                        packet[0] = null;
                        packet[1] = null;
                        // A packet leaves the queue only after it is written, so one whose write
                        // fails stays at the head.
                        this.queue.removeElementAt(0);
                    }
                }
            } else {
                System.out.println("Reader started" + current);

                while (this.connected) {
                    int marker;
                    // Any byte other than the marker ends the reader through the failure path.
                    if ((marker = DataIO.readByte(this.input)) != 42) {
                        throw new IOException("Wrong packet " + marker);
                    }

                    byte code = (byte) DataIO.readByte(this.input);
                    int length = DataIO.readShort(this.input);
                    byte[] body = new byte[length];
                    int offset = 0;

                    // read may return fewer bytes than asked, so this loops until the whole body
                    // is in. End of stream ends the reader.
                    while (offset < length) {
                        int read;
                        if ((read = this.input.read(body, offset, length - offset)) == -1) {
                            throw new IOException("Cannot read packet");
                        }

                        offset += read;
                    }

                    ByteArrayInputStream packetStream = new ByteArrayInputStream(body);
                    System.out.println("Code " + code + " len " + length);
                    // Code 21 is answered at once with an empty packet of the same code and goes
                    // to no scene. In canvas states other than 1 and 3, packets are dropped.
                    if (code == 21) {
                        this.send((byte) 21, new byte[0]);
                    } else if (Main.canvas.state == 1) { // Menu
                        MainCanvas.menuScene.onNetworkCommand(code, packetStream);
                    } else if (Main.canvas.state == 3) { // Game
                        MainCanvas.gameScene.handlePacket(code, packetStream);
                    }

                    // Bytes the handler left unread are reported to the server through log.
                    if (packetStream.available() != 0) {
                        log("Left " + packetStream.available() + " bytes, code " + code + ", length = " + length);
                    }

                    this.trafficBytes += length + 4;
                    System.out.println("Traffic " + this.trafficBytes);
                    packetStream.close();

                    while (this.paused) {
                        System.out.println("Waiting");
                        Thread.sleep(100L);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Run out while loop, isClosed=" + this.closed);
            // When close caused the failure, closed is already true and nothing is reported.
            // Otherwise the connection is closed, the error is shown on the console, and the scene
            // for the current canvas state receives command -1 with a null stream.
            if (!this.closed) {
                try {
                    this.close();
                } catch (Exception ignored) {
                }
                
                e.printStackTrace();
                MainCanvas.dialogs.appendConsole("Error: " + e.getMessage(), 0);

                try {
                    if (Main.canvas.state == 1) {
                        MainCanvas.menuScene.onNetworkCommand((byte) -1, null);
                    } else if (Main.canvas.state == 3) {
                        MainCanvas.gameScene.handlePacket((byte) -1, null);
                    }
                } catch (Exception dispatchError) {
                    dispatchError.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Queues a packet and wakes the sender from its wait. sender must already be set, and notify
     * has to hold that thread's monitor, which is the one the sender waits on.
     */
    public final void send(byte command, byte[] data) {
        byte[][] packet = new byte[][]{{command}, data};
        queue.addElement(packet);
        synchronized (sender) {
            sender.notify();
        }
    }

    /**
     * Sends a text message to the server as command 2 over the shared connection. Any failure,
     * such as no sender yet, is dropped silently.
     */
    public static void log(String message) {
        try {
            ByteArrayOutputStream stream;
            DataIO.writeString(stream = new ByteArrayOutputStream(), message);
            System.out.println("Log " + message);
            MainCanvas.network.send((byte) 2, stream.toByteArray());
            stream.close();
        } catch (Exception ex) {
        }
    }
}
