/*
 * Stand-in for the game's online ratings server: the HTTP host behind GameController.ratingsUrl, which
 * GameController2 POSTs its binary requests to (protocol 23). Plain Java, JDK only,
 * everything kept in memory. It does the work on what it receives: 11 registers a profile under a new id,
 * 20 stores the score, level and achievement bits, 40 stores the avatar, 60 stores the uploaded garden bytes,
 * 70 answers them back, 80-85 build the best-player list and 90/91 the page around the player's own place from
 * the stored scores (at most 10 rows). An id it does not know gets sub-state 40 (the client forgets it). Every
 * answer carries the avatar sheet (a placeholder PNG generated here, one coloured cell per avatar with its index
 * in dots) while the client's sheet version differs from this one, so the client has it before any list.
 * Run: java stubs/RatingsServer.java [port]   (default 8080, path /ratings; game.jad: Ratings-Url)
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class RatingsServer {
    static final int PROTOCOL = 23, SHEET_VERSION = 1, CELL = 24, COLUMNS = 4, FRAMES = 12;

    public static class Profile {
        public int id, avatar, score, level, bits;
        public String name, second;
        public short age;
        public boolean sound, scored;
        public byte[] garden;
    }

    public static final Map<Integer, Profile> profiles = new LinkedHashMap<Integer, Profile>();
    static int nextId = 1;
    static byte[] sheet;

    public static HttpServer start(int port) throws Exception {
        sheet = avatarSheet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ratings", exchange -> {
            byte[] answer;
            try {
                DataInputStream in = new DataInputStream(exchange.getRequestBody());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                if (in.read() != 0) {
                    throw new IOException("no terminator after the request");
                }
                answer = answer(request);
            } catch (Exception e) {
                System.out.println("ratings: bad request: " + e);
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        return server;
    }

    static synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream q = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bytes);
        int version = q.readInt(), code = q.readInt();
        if (version != PROTOCOL) {
            return status(1);
        }
        Profile p = null;
        switch (code) {
        case 11: {
            p = new Profile();
            p.name = q.readUTF();
            p.second = q.readUTF();
            p.age = q.readShort();
            p.sound = q.readBoolean();
            p.id = nextId++;
            profiles.put(p.id, p);
            b.writeInt(10);
            b.writeInt(p.id);
            break;
        }
        case 20: {
            p = profiles.get(q.readInt());
            int score = q.readInt(), level = q.readInt(), bits = q.readInt();
            if (p != null) {
                p.score = score;
                p.level = level;
                p.bits = bits;
                p.scored = true;
            }
            b.writeInt(p == null ? 40 : 20);
            break;
        }
        case 40: {
            p = profiles.get(q.readInt());
            int avatar = q.readInt();
            if (p != null) {
                p.avatar = avatar;
            }
            b.writeInt(p == null ? 40 : 0);
            break;
        }
        case 60: {
            p = profiles.get(q.readInt());
            byte[] garden = new byte[q.readInt()];
            q.readFully(garden);
            if (p != null) {
                p.garden = garden;
            }
            b.writeInt(p == null ? 40 : 0);
            break;
        }
        case 70: {
            p = profiles.get(q.readInt());
            b.writeInt(p == null ? 40 : 0);
            b.writeInt(p == null ? 0 : p.score);
            b.writeInt(p == null ? 0 : p.level);
            b.writeInt(p == null ? 0 : p.bits);
            if (p != null) {
                // the client copies the garden from byte 20 of this body: sub-state, score, level, bits, length
                byte[] garden = p.garden == null ? new byte[0] : p.garden;
                b.writeInt(garden.length);
                b.write(garden);
            }
            break;
        }
        case 80: case 81: case 82: case 83: case 84: case 85: case 90: case 91: {
            int id = q.readInt(), wanted = Math.min(10, Math.max(0, q.readInt()));
            p = profiles.get(id);
            boolean own = code == 90 || code == 91;
            List<Profile> list = new ArrayList<Profile>();
            for (Profile r : profiles.values()) {
                if (r.scored) {
                    list.add(r);
                }
            }
            list.sort((x, y) -> x.score != y.score ? Integer.compare(y.score, x.score) : Integer.compare(x.id, y.id));
            int first = 0;
            if (own && p != null && list.contains(p)) {
                first = Math.max(0, Math.min(list.indexOf(p) - wanted / 2, list.size() - wanted));
            }
            int count = own && p == null ? 0 : Math.min(wanted, list.size() - first);
            b.writeInt(own && p == null ? 40 : 0);
            b.writeInt(first);
            b.writeInt(count);
            for (Profile r : list.subList(first, first + count)) {
                b.writeInt(r.id);
                b.writeInt(r.avatar);
                b.writeUTF(r.name);
                b.writeInt(r.score);
                b.writeInt(r.level);
                b.writeInt(r.bits);
            }
            break;
        }
        default:
            return status(1);
        }
        // footer: series, avatar set, provider, client version, avatar sheet version, sync counter, terminator
        q.readInt();
        q.readInt();
        q.readInt();
        q.readUTF();
        int sheetVersion = q.readInt();
        q.readInt();
        if (q.readByte() != 0 || q.available() != 0) {
            throw new IOException("request " + code + " does not end where its footer does");
        }
        b.writeBoolean(p != null);
        if (p != null) {
            b.writeInt(p.avatar);
        }
        b.writeBoolean(sheetVersion != SHEET_VERSION);
        if (sheetVersion != SHEET_VERSION) {
            b.writeInt(SHEET_VERSION);
            b.writeInt(CELL);
            b.writeInt(CELL);
            b.writeInt(FRAMES);
            b.writeInt(sheet.length);
            b.write(sheet);
        }
        b.writeBoolean(false); // no server message
        System.out.println("ratings: request " + code + (p != null ? " from profile " + p.id + " " + p.name : ""));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(0);
        out.writeInt(bytes.size());
        out.write(bytes.toByteArray());
        return all.toByteArray();
    }

    static byte[] status(int status) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        new DataOutputStream(all).writeInt(status);
        return all.toByteArray();
    }

    /* Placeholder avatars: cell i is a plain colour with i dots, so each shows its own index. */
    static byte[] avatarSheet() throws IOException {
        BufferedImage image = new BufferedImage(CELL * COLUMNS, CELL * ((FRAMES + COLUMNS - 1) / COLUMNS), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < FRAMES; i++) {
            int x = i % COLUMNS * CELL, y = i / COLUMNS * CELL;
            g.setColor(Color.getHSBColor(i / (float) FRAMES, 0.5f, 0.9f));
            g.fillRect(x, y, CELL, CELL);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, CELL - 1, CELL - 1);
            for (int d = 0; d < i; d++) {
                g.fillRect(x + 3 + d % 4 * 5, y + 3 + d / 4 * 5, 3, 3);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("ratings stand-in on http://127.0.0.1:" + port + "/ratings");
    }
}
