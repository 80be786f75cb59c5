/*
 * Stand-in for the game's server, which is not rebuilt: a plain server that lets the client's code
 * run. It listens on 127.0.0.1 at the port it is given, takes any number of clients, prints each
 * packet it reads and sends, and answers as the client's code expects, with placeholder art.
 * Usage: java StandInServer PORT
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public final class StandInServer implements Runnable {
    // login -> {password, nick, id}
    private static final Hashtable accounts = new Hashtable();
    private static int nextAccountId = 100;

    // The others in the world, by id: names the search knows too.
    private static final int OTHER_ID = 2, NPC_ID = 3, VEHICLE_ID = 4;
    private static final String OTHER_NAME = "Anna", NPC_NAME = "#Keeper";
    // Items of the world: the ground, a usable floor tile, two walls, furniture, a building.
    private static final int GROUND_ID = 10, WELL_ID = 11, FURNITURE_ID = 14;
    // Inventory ids that the stand-in hands out: a thing, clothing, a floor, a wall, furniture,
    // a building and a vehicle.
    private static final int[] INVENTORY = {32768, 5, 53250, 1, 60673, 3, 60929, 3, 61185, 2, 61376, 1, 60161, 1};
    private static final String[] DIALOG_ITEMS = {"Таймер", "Поставить", "Картинка", "Картинка с выбором", "Меню", "Мелодия", "Убрать колодец"};

    private final Socket socket;
    private OutputStream out;
    private int playerId;
    private String nick;
    private int playerX = 3, playerY = 3;
    // While the player is aboard, walking moves the vehicle, and the player goes with it.
    private boolean aboard;
    private int vehicleX = 5, vehicleY = 3;
    private Hashtable counts = new Hashtable();
    private int slot8 = 65535, slot9 = 65535;
    private int nextObjectId = 500;
    private int nextMailId = 1;
    private int offeredPlacement;
    // Whether the open dialog is the keeper's, whose items start things; other answers are only told.
    private boolean keeperAsked;
    private boolean wellRemoved;

    private StandInServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Stand-in server on " + server.getLocalSocketAddress());
        while (true) {
            new Thread(new StandInServer(server.accept())).start();
        }
    }

    public void run() {
        try {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            while (true) {
                int marker = in.read();
                if (marker == -1) {
                    System.out.println("Client left");
                    break;
                }
                if (marker != 42) {
                    throw new IOException("Wrong packet " + marker);
                }
                int code = DataIO.readByte(in);
                int length = DataIO.readShort(in);
                byte[] body = new byte[length];
                for (int off = 0; off < length; ) {
                    int read = in.read(body, off, length - off);
                    if (read == -1) {
                        throw new IOException("Cannot read packet");
                    }
                    off += read;
                }
                System.out.println("read " + code + " len " + length);
                // The client closes its dialog just after it sends a request; an answer on
                // loopback could come before that and be closed with it.
                if (code != 30) {
                    Thread.sleep(100);
                }
                handle(code, new ByteArrayInputStream(body));
            }
        } catch (Exception e) {
            System.out.println("Client gone: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private synchronized void send(int code, byte[] body) throws IOException {
        System.out.println("send " + code + " len " + body.length);
        out.write(new byte[] {42, (byte) code, (byte) body.length, (byte) (body.length >> 8)});
        out.write(body);
        out.flush();
    }

    private void message(String title, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeString(b, title);
        DataIO.writeLongString(b, text);
        send(2, b.toByteArray());
    }

    private void line(int kind, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeByte(b, kind);
        DataIO.writeString(b, text);
        send(10, b.toByteArray());
    }

    private void handle(int code, InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (code == 0 || code == 1) {
            DataIO.readByte(in);
            DataIO.readString(in);
            String login = DataIO.readString(in);
            String password = DataIO.readString(in);
            Object[] account = (Object[]) accounts.get(login);
            if (code == 0) {
                String newNick = DataIO.readString(in);
                if (account != null) {
                    message("Регистрация", "Логин " + login + " уже занят");
                    return;
                }
                account = new Object[] {password, newNick.length() == 0 ? login : newNick, new Integer(nextAccountId++)};
                accounts.put(login, account);
            } else if (account == null || !account[0].equals(password)) {
                message("Вход", "Неверный логин или пароль");
                return;
            }
            nick = (String) account[1];
            playerId = ((Integer) account[2]).intValue();
            DataIO.writeString(b, "sig-" + login);
            send(3, b.toByteArray());
            enterWorld();
        } else if (code == 5) {
            int x = DataIO.readShort(in);
            int y = DataIO.readShort(in);
            int facing = x > playerX ? 0 : x < playerX ? 2 : y > playerY ? 1 : 3;
            playerX = x;
            playerY = y;
            if (aboard) {
                vehicleX = x;
                vehicleY = y;
            }
            DataIO.writeInt(b, aboard ? VEHICLE_ID : playerId);
            DataIO.writeByte(b, 4);
            DataIO.writeShort(b, x);
            DataIO.writeShort(b, y);
            DataIO.writeByte(b, facing);
            if (!aboard) {
                DataIO.writeByte(b, 0);
            }
            send(7, b.toByteArray());
        } else if (code == 6) {
            DataIO.readByte(in);
            int id = DataIO.readInt(in);
            if (id == VEHICLE_ID) {
                DataIO.writeInt(b, playerId);
                DataIO.writeByte(b, aboard ? 9 : 8);
                if (!aboard) {
                    DataIO.writeInt(b, VEHICLE_ID);
                }
                aboard = !aboard;
                playerX = vehicleX;
                playerY = vehicleY;
                send(7, b.toByteArray());
                if (!aboard) {
                    // Off the vehicle, the view goes to where the player stands.
                    b.reset();
                    DataIO.writeByte(b, playerX);
                    DataIO.writeByte(b, playerY);
                    send(11, b.toByteArray());
                }
            } else if (id == NPC_ID) {
                keeperAsked = true;
                DataIO.writeByte(b, 0);
                DataIO.writeString(b, NPC_NAME);
                DataIO.writeLongString(b, "Что тебе нужно?");
                items(b, DIALOG_ITEMS);
                send(22, b.toByteArray());
            } else if (id == FURNITURE_ID) {
                DataIO.writeByte(b, 3);
                DataIO.writeString(b, "Сундук");
                items(b, new String[] {"Открыть", "Закрыть"});
                send(22, b.toByteArray());
            } else {
                line(3, "Использовано: " + id);
            }
        } else if (code == 10) {
            // A leading '!' or '*' gives the line the colour kind 1 or 2.
            String text = DataIO.readString(in);
            line(text.startsWith("!") ? 1 : text.startsWith("*") ? 2 : 0, nick + ": " + text);
        } else if (code == 13) {
            line(4, "Время вышло");
        } else if (code == 16) {
            DataIO.writeInt(b, playerId);
            DataIO.writeByte(b, 1);
            DataIO.writeByte(b, DataIO.readByte(in));
            send(7, b.toByteArray());
        } else if (code == 17) {
            inventory(in);
        } else if (code == 20 || code == 28 || code == 29 || code == 68) {
            message("Запрос", "Получен запрос " + code);
        } else if (code == 22) {
            answer(in);
        } else if (code == 27 && !aboard) {
            // The new facing, at the player's target: a walk under way goes on and ends with it.
            DataIO.writeInt(b, playerId);
            DataIO.writeByte(b, 4);
            DataIO.writeShort(b, playerX);
            DataIO.writeShort(b, playerY);
            DataIO.writeByte(b, DataIO.readByte(in));
            DataIO.writeByte(b, 0);
            send(7, b.toByteArray());
        } else if (code == 30) {
            DataIO.readByte(in);
            int type = DataIO.readByte(in);
            byte[] art = art(type, DataIO.readInt(in));
            DataIO.writeShort(b, art.length);
            b.write(art);
            send(30, b.toByteArray());
        } else if (code == 32) {
            int id = DataIO.readInt(in);
            message("Информация", (id == -1 ? nick : nameOf(id)) + "\nигрок " + id);
        } else if (code == 33) {
            DataIO.readInt(in);
            picture(b, 34, "Фото");
        } else if (code == 35) {
            int id = DataIO.readInt(in);
            line(16, "Жалоба на " + nameOf(id) + ": " + DataIO.readString(in));
        } else if (code == 36) {
            place(offeredPlacement, in);
        } else if (code == 37 || code == 38) {
            line(16, (code == 37 ? "Добавлен в контакты: " : "Удален из контактов: ") + nameOf(DataIO.readInt(in)));
        } else if (code == 64) {
            String to = DataIO.readString(in);
            String subject = DataIO.readString(in);
            DataIO.readLongString(in);
            mail(to, subject, "Ответ на: " + subject);
        } else if (code == 66) {
            String title = DataIO.readString(in);
            line(16, "Фото " + title + " получено, " + DataIO.readShort(in) + " байт");
        } else if (code == 67) {
            String keywords = DataIO.readString(in).toLowerCase();
            Vector found = new Vector();
            String[] names = {OTHER_NAME, NPC_NAME};
            for (int i = 0; i < names.length; i++) {
                if (names[i].toLowerCase().indexOf(keywords) != -1) {
                    found.addElement(new Object[] {new Integer(i == 0 ? OTHER_ID : NPC_ID), names[i]});
                }
            }
            for (Enumeration e = accounts.elements(); e.hasMoreElements(); ) {
                Object[] account = (Object[]) e.nextElement();
                if (((String) account[1]).toLowerCase().indexOf(keywords) != -1) {
                    found.addElement(new Object[] {account[2], account[1]});
                }
            }
            DataIO.writeByte(b, found.size());
            for (int i = 0; i < found.size(); i++) {
                Object[] entry = (Object[]) found.elementAt(i);
                DataIO.writeInt(b, ((Integer) entry[0]).intValue());
                DataIO.writeString(b, (String) entry[1]);
            }
            send(67, b.toByteArray());
        } else if (code == 69) {
            DataIO.writeByte(b, 3);
            DataIO.writeString(b, "Данные");
            items(b, new String[] {"Имя\n" + nick, "О себе\n"});
            send(22, b.toByteArray());
        } else if (code == 72) {
            DataIO.writeByte(b, 3);
            DataIO.writeString(b, "Черный список");
            items(b, new String[] {"Boris", "Gleb"});
            send(22, b.toByteArray());
        }
    }

    private static String nameOf(int id) {
        return id == OTHER_ID ? OTHER_NAME : id == NPC_ID ? NPC_NAME : "id" + id;
    }

    private static void items(OutputStream b, String[] items) throws IOException {
        DataIO.writeByte(b, items.length);
        for (int i = 0; i < items.length; i++) {
            DataIO.writeLongString(b, items[i]);
        }
    }

    private void enterWorld() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeByte(b, 0);
        DataIO.writeByte(b, 11);
        creature(b, playerId, playerX, playerY, nick, 0);
        creature(b, OTHER_ID, 4, 5, OTHER_NAME, 1);
        creature(b, NPC_ID, 6, 6, NPC_NAME, 2);
        vehicle(b, VEHICLE_ID, vehicleX, vehicleY, 0, 1);
        Item.write(b, 8, GROUND_ID, 0, 0, 10 | 10 << 8, 1, 0);
        Item.write(b, 8, WELL_ID, 8, 1, 1 | 1 << 8, 2, 255);
        Item.write(b, 9, 12, 0, 0, 10, 1, 0);
        Item.write(b, 9, 13, 0, 0, 1 << 6 | 10, 1, 0);
        Item.write(b, 11, FURNITURE_ID, 7, 3, 0, 3, 0);
        Item.write(b, 14, 15, 1, 6, 3 << 8, 70, 0);
        Item.write(b, 11, 16, 2, 1, 1 | 1 << 8, 4, 0);
        send(4, b.toByteArray());

        b.reset();
        DataIO.writeInt(b, playerId);
        send(9, b.toByteArray());

        b.reset();
        int[] stats = {0, 75, 1, 60, 2, 30, 8, slot8, 9, slot9};
        DataIO.writeByte(b, stats.length / 2 + INVENTORY.length / 2);
        for (int i = 0; i < stats.length; i += 2) {
            DataIO.writeShort(b, stats[i]);
            DataIO.writeInt(b, stats[i + 1]);
        }
        for (int i = 0; i < INVENTORY.length; i += 2) {
            counts.put(new Integer(INVENTORY[i]), new Integer(INVENTORY[i + 1]));
            DataIO.writeShort(b, INVENTORY[i]);
            DataIO.writeInt(b, INVENTORY[i + 1]);
        }
        send(14, b.toByteArray());

        b.reset();
        DataIO.writeShort(b, 1);
        DataIO.writeInt(b, OTHER_ID);
        DataIO.writeString(b, OTHER_NAME);
        send(39, b.toByteArray());

        mail(OTHER_NAME, "Привет", "Добро пожаловать!");
    }

    private static void creature(OutputStream b, int id, int x, int y, String name, int sprite) throws IOException {
        DataIO.writeByte(b, 128);
        DataIO.writeInt(b, id);
        DataIO.writeShort(b, x);
        DataIO.writeShort(b, y);
        DataIO.writeByte(b, 1);
        DataIO.writeByte(b, 0);
        DataIO.writeString(b, name);
        DataIO.writeShort(b, sprite);
    }

    /** A vehicle with no one aboard: type 34, id, x, y, rotation, sprite, no children. */
    private static void vehicle(OutputStream b, int id, int x, int y, int rotation, int sprite) throws IOException {
        DataIO.writeByte(b, 34);
        DataIO.writeInt(b, id);
        DataIO.writeShort(b, x);
        DataIO.writeShort(b, y);
        DataIO.writeByte(b, rotation);
        DataIO.writeByte(b, sprite);
        DataIO.writeByte(b, 0);
    }

    private void mail(String from, String subject, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeInt(b, nextMailId++);
        DataIO.writeByte(b, 1);
        DataIO.writeString(b, from);
        DataIO.writeInt(b, 60);
        DataIO.writeString(b, subject);
        DataIO.writeLongString(b, text);
        send(64, b.toByteArray());
    }

    /** Sets an inventory count or slot (packet 15); a count of 0 removes the entry. */
    private void setCount(int id, int count) throws IOException {
        counts.put(new Integer(id), new Integer(count));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeShort(b, id);
        DataIO.writeInt(b, count);
        send(15, b.toByteArray());
    }

    private int count(int id) {
        Integer count = (Integer) counts.get(new Integer(id));
        return count == null ? 0 : count.intValue();
    }

    private void look(int sprite) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeInt(b, playerId);
        DataIO.writeByte(b, 5);
        DataIO.writeShort(b, sprite);
        send(7, b.toByteArray());
    }

    private void inventory(InputStream in) throws IOException {
        int action = DataIO.readByte(in);
        int id = DataIO.readShort(in);
        if (action == 0 || action == 2) {
            setCount(id, Math.max(0, count(id) - DataIO.readShort(in)));
        } else if (action == 1) {
            // Clothing goes to slot 8, anything else to slot 9; the look follows.
            int slot = id >= 53248 && id < 57344 ? 8 : 9;
            setCount(id, count(id) - 1);
            if (slot == 8) {
                slot8 = id;
            } else {
                slot9 = id;
            }
            setCount(slot, id);
            look(slot == 8 ? 3 : 0);
        } else if (action == 3) {
            int worn = id == 8 ? slot8 : slot9;
            if (worn != 65535) {
                setCount(worn, count(worn) + 1);
            }
            if (id == 8) {
                slot8 = 65535;
            } else {
                slot9 = 65535;
            }
            setCount(id, 65535);
            look(0);
        } else if (action == 8) {
            place(id, in);
            setCount(id, count(id) - 1);
        } else if (action == 12) {
            line(16, "Подарок для " + nameOf(DataIO.readInt(in)));
            setCount(id, count(id) - 1);
        }
    }

    /** Adds the placed object (packet 8): short x, short y, byte orientation or flags, for a floor a byte more. */
    private void place(int inventoryId, InputStream in) throws IOException {
        int x = DataIO.readShort(in);
        int y = DataIO.readShort(in);
        int flags = DataIO.readByte(in);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (inventoryId >= 60160 && inventoryId < 60416) {
            vehicle(b, nextObjectId++, x, y, flags, inventoryId - 60160);
        } else if (inventoryId < 60928) {
            Item.write(b, 8, nextObjectId++, x, y, flags | DataIO.readByte(in) << 8, inventoryId - 60672, 0);
        } else if (inventoryId < 61184) {
            Item.write(b, 9, nextObjectId++, x, y, flags, inventoryId - 60928, 0);
        } else {
            Item.write(b, inventoryId < 61312 ? 11 : 14, nextObjectId++, x, y, flags, inventoryId - (inventoryId < 61312 ? 61184 : 61312), 0);
        }
        send(8, b.toByteArray());
    }

    /** Answers of server dialogs: [0, item or 255], [2, item, subitem] or [1, n, texts]. */
    private void answer(InputStream in) throws IOException {
        int kind = DataIO.readByte(in);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (kind == 1) {
            int n = DataIO.readByte(in);
            StringBuffer texts = new StringBuffer();
            for (int i = 0; i < n; i++) {
                texts.append(i == 0 ? "" : ", ").append(DataIO.readLongString(in));
            }
            line(3, "Данные: " + texts);
            return;
        }
        int item = DataIO.readByte(in);
        boolean keeper = keeperAsked;
        keeperAsked = false;
        if (kind == 2) {
            line(3, "Выбрано " + item + "/" + DataIO.readByte(in));
        } else if (item == 255) {
            line(16, "Отменено");
        } else if (!keeper) {
            line(3, "Выбрано " + item);
        } else if (item == 0) {
            DataIO.writeByte(b, 3);
            send(13, b.toByteArray());
        } else if (item == 1) {
            offeredPlacement = 61186;
            DataIO.writeShort(b, offeredPlacement);
            send(36, b.toByteArray());
        } else if (item == 2) {
            picture(b, 34, "Картинка");
        } else if (item == 3) {
            byte[] png = png(64, 48, Color.ORANGE);
            DataIO.writeByte(b, 1);
            DataIO.writeString(b, "Картинка");
            DataIO.writeShort(b, png.length);
            b.write(png);
            items(b, new String[] {"Да", "Нет"});
            send(22, b.toByteArray());
        } else if (item == 4) {
            DataIO.writeByte(b, 2);
            DataIO.writeString(b, "Меню");
            items(b, new String[] {"Первое", "Второе"});
            DataIO.writeByte(b, 2);
            DataIO.writeString(b, "Один");
            DataIO.writeString(b, "Два");
            send(22, b.toByteArray());
        } else if (item == 5) {
            byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
                    0, (byte) 0x90, 67, 64, 96, (byte) 0x80, 67, 64, 0, (byte) 0xFF, 0x2F, 0};
            DataIO.writeShort(b, midi.length);
            b.write(midi);
            send(71, b.toByteArray());
        } else if (item == 6 && !wellRemoved) {
            wellRemoved = true;
            DataIO.writeInt(b, WELL_ID);
            send(12, b.toByteArray());
        } else {
            line(3, "Выбрано " + item);
        }
    }

    private void picture(ByteArrayOutputStream b, int code, String title) throws IOException {
        byte[] png = png(64, 48, Color.PINK);
        DataIO.writeString(b, title);
        DataIO.writeShort(b, png.length);
        b.write(png);
        send(code, b.toByteArray());
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, width - 1, height - 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /**
     * Placeholder art, a colour for each type and index: a PNG for floors (0), walls (1) and map
     * tiles (31), else a sprite of one image cut into 12 equal parts that stand on the tile.
     */
    static byte[] art(int type, int index) throws IOException {
        Color color = Color.getHSBColor((type * 7 + index) * 0.137f % 1f, 0.6f, 0.9f);
        if (type == 0) {
            BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillPolygon(new int[] {16, 32, 16, 0}, new int[] {0, 8, 16, 8}, 4);
            g.setColor(color.darker());
            g.drawPolygon(new int[] {16, 31, 16, 0}, new int[] {0, 8, 15, 8}, 4);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(image, "png", b);
            return b.toByteArray();
        }
        if (type == 1 || type == 31) {
            return png(32, type == 1 ? 40 : 32, color);
        }
        int width = type == 3 ? 48 : type == 32 ? 32 : type == 128 ? 16 : 24;
        int height = type == 3 ? 48 : type == 32 ? 16 : type == 128 ? 32 : 24;
        byte[] png = png(width, height, color);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataIO.writeShort(b, png.length);
        b.write(png);
        DataIO.writeByte(b, 12);
        for (int i = 0; i < 12; i++) {
            DataIO.writeInt(b, width << 16 | height << 24);
            DataIO.writeShort(b, (-width / 2 & 255) | (-height & 255) << 8);
        }
        return b.toByteArray();
    }
}
