/*
 * Stand-in for the game's ranking server, which is not part of these sources. Run it with
 * java stubs/RankServer.java PORT SERVER-CODE [DATA-FILE] [MAX-ALIASES]
 * on the loopback address. It keeps the aliases and the best scores (in DATA-FILE when given),
 * answers the game's requests at /game and serves the ranking page at /ranking?dat=...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class RankServer {

    static final int ROWS = 10;

    static String serverCode;
    static File dataFile;
    static int maxAliases = 1000;
    // alias -> device id
    static Map<String, Long> aliases = new LinkedHashMap<>();
    // alias -> {score, seconds, level}
    static Map<String, long[]> scores = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        serverCode = args[1];
        if (args.length > 2) {
            dataFile = new File(args[2]);
            if (dataFile.exists()) {
                load();
            }
        }
        if (args.length > 3) {
            maxAliases = Integer.parseInt(args[3]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/game", RankServer::game);
        server.createContext("/ranking", RankServer::page);
        server.start();
        System.out.println("listening on " + args[0]);
    }

    static synchronized void game(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            String code = in.readUTF();
            int type = in.readByte();
            long device = in.readLong();
            String alias = in.readUTF().toUpperCase();
            answer(code, type, device, alias, in, out);
        } catch (EOFException e) {
            // A request cut short: error 2
            reply.reset();
            out.writeByte(6);
            out.writeByte(-2);
        }
        byte[] body = reply.toByteArray();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void answer(String code, int type, long device, String alias, DataInputStream in, DataOutputStream out) throws IOException {
        if (!serverCode.equals(code)) {
            out.writeByte(1);
            return;
        }
        switch (type) {
            case 0: {
                int score = in.readInt();
                int level = in.readInt();
                long seconds = in.readLong();
                if (!aliases.containsKey(alias)) {
                    out.writeByte(7);
                    return;
                }
                long[] best = scores.get(alias);
                if (best == null || score > best[0]) {
                    scores.put(alias, new long[]{score, seconds, level + 1});
                    if (!save(out)) {
                        return;
                    }
                }
                writeRanking(alias, out);
                return;
            }
            case 1:
                writeRanking(alias, out);
                return;
            case 2: {
                String wanted = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().toUpperCase();
                if (!wanted.matches("[A-Z0-9]{3,8}")) {
                    out.writeByte(2);
                } else if (aliases.containsKey(wanted) && aliases.get(wanted) != device) {
                    out.writeByte(3);
                    out.writeUTF(suggest(wanted));
                } else if (aliases.size() >= maxAliases) {
                    out.writeByte(5);
                } else {
                    aliases.values().remove(device);
                    aliases.put(wanted, device);
                    if (save(out)) {
                        out.writeByte(0);
                    }
                }
                return;
            }
            case 3:
                for (Map.Entry<String, Long> entry : aliases.entrySet()) {
                    if (entry.getValue() == device) {
                        out.writeByte(4);
                        out.writeUTF(entry.getKey());
                        return;
                    }
                }
                out.writeByte(0);
                return;
            default:
                // An unknown request: error 3
                out.writeByte(6);
                out.writeByte(-3);
        }
    }

    // The alias with the first number that makes it free, cut to 8 characters
    static String suggest(String alias) {
        for (int n = 1; ; n++) {
            String number = String.valueOf(n);
            String candidate = alias.substring(0, Math.min(alias.length(), 8 - number.length())) + number;
            if (!aliases.containsKey(candidate)) {
                return candidate;
            }
        }
    }

    static List<String> ranked() {
        List<String> order = new ArrayList<>(scores.keySet());
        order.sort((a, b) -> scores.get(a)[0] != scores.get(b)[0] ? Long.compare(scores.get(b)[0], scores.get(a)[0])
                : Long.compare(scores.get(a)[1], scores.get(b)[1]));
        return order;
    }

    // The top rows; a player below them takes the last row, and his position is sent
    static void writeRanking(String alias, DataOutputStream out) throws IOException {
        List<String> order = ranked();
        int position = order.indexOf(alias) + 1;
        List<String> rows = new ArrayList<>(order.subList(0, Math.min(ROWS, order.size())));
        if (position > ROWS) {
            rows.set(ROWS - 1, alias);
        }
        out.writeByte(0);
        out.writeByte(rows.size());
        out.writeInt(position);
        for (String row : rows) {
            long[] score = scores.get(row);
            out.writeUTF(row);
            out.write(String.format("L%02d", score[2]).getBytes(StandardCharsets.US_ASCII));
            out.writeInt((int) score[0]);
            out.writeInt((int) score[1]);
        }
    }

    // Writes the data file; on failure the answer is error -1
    static boolean save(DataOutputStream out) throws IOException {
        if (dataFile == null) {
            return true;
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Long> entry : aliases.entrySet()) {
            lines.add("A " + entry.getKey() + " " + entry.getValue());
        }
        for (Map.Entry<String, long[]> entry : scores.entrySet()) {
            long[] s = entry.getValue();
            lines.add("S " + entry.getKey() + " " + s[0] + " " + s[1] + " " + s[2]);
        }
        try {
            Files.write(dataFile.toPath(), lines);
            return true;
        } catch (IOException e) {
            out.writeByte(6);
            out.writeByte(-1);
            return false;
        }
    }

    static void load() throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath())) {
            String[] f = line.split(" ");
            if (f[0].equals("A")) {
                aliases.put(f[1], Long.parseLong(f[2]));
            } else if (f[0].equals("S")) {
                scores.put(f[1], new long[]{Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])});
            }
        }
    }

    // The ranking page: dat is the game's XTEA request, which must name this game
    static synchronized void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String html;
        int status = 200;
        try {
            byte[] plain = decipher(hex(query.substring(query.indexOf("dat=") + 4)));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            int appId = in.readShort();
            byte[] codeBytes = hex(serverCode.substring(3));
            byte[] sent = new byte[codeBytes.length];
            in.readFully(sent);
            if (appId != Integer.parseInt(serverCode.substring(0, 3)) || !Arrays.equals(sent, codeBytes)) {
                throw new IOException("unknown game");
            }
            StringBuilder rows = new StringBuilder();
            int rank = 1;
            for (String alias : ranked()) {
                long[] s = scores.get(alias);
                rows.append("<tr><td>").append(rank++).append("</td><td>").append(alias).append("</td><td>").append(s[0])
                        .append("</td><td>").append(s[1]).append(" s</td></tr>\n");
            }
            html = "<html><body><h1>Ranking</h1><table>\n" + rows + "</table></body></html>\n";
        } catch (Exception e) {
            status = 403;
            html = "<html><body>Unknown game</body></html>\n";
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    // XTEA with the all-zero key, 8-byte blocks, words little-endian
    static byte[] decipher(byte[] data) {
        byte[] plain = new byte[data.length];
        for (int at = 0; at + 8 <= data.length; at += 8) {
            int v0 = word(data, at);
            int v1 = word(data, at + 4);
            int sum = 0x9E3779B9 * 32;
            for (int i = 0; i < 32; i++) {
                v1 -= ((v0 << 4 ^ v0 >> 5) + v0) ^ sum;
                sum -= 0x9E3779B9;
                v0 -= ((v1 << 4 ^ v1 >> 5) + v1) ^ sum;
            }
            for (int i = 0; i < 4; i++) {
                plain[at + i] = (byte) (v0 >>> (8 * i));
                plain[at + 4 + i] = (byte) (v1 >>> (8 * i));
            }
        }
        return plain;
    }

    static int word(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | data[at + 3] << 24;
    }
}
