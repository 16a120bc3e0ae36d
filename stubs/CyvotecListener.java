// Stand-in for the desktop listener program that the app sends to (not part of this repo).
// Run: java stubs/CyvotecListener.java
// It listens on 127.0.0.1:11111: GET /ping answers "cyvotec"; POST /shout reads the app's JSON
// and shows the alert on its own output, or says which shutdown it would schedule, and shuts
// nothing down; a UDP datagram "CYVOTEC_DISCOVER" gets a reply naming "cyvotec".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CyvotecListener {
    static final int PORT = 11111;

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
        server.createContext("/ping", exchange -> reply(exchange, 200, "{\"service\":\"cyvotec\"}"));
        server.createContext("/shout", CyvotecListener::shout);
        server.start();

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, PORT));
        Thread discovery = new Thread(() -> answerDiscovery(udp));
        discovery.setDaemon(true);
        discovery.start();
        System.out.println("listening on 127.0.0.1:" + PORT);
    }

    static void shout(HttpExchange exchange) throws IOException {
        Map<String, String> body;
        try {
            body = parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) {
            reply(exchange, 400, "not a JSON object of the app's fields");
            return;
        }
        String message = body.getOrDefault("message", "");
        String sender = body.getOrDefault("sender", "?");
        if ("shutdown".equals(body.get("action"))) {
            System.out.println("SHUTDOWN in " + body.getOrDefault("shutdownSeconds", "0") + " s from " + sender
                    + " (not done by this stand-in): " + message);
        } else if ("sound".equals(body.get("alertMode"))) {
            System.out.println("\u0007SOUND ALERT from " + sender + ": " + message);
        } else {
            System.out.println("POPUP from " + sender + ": " + message);
        }
        reply(exchange, 200, "{\"ok\":true}");
    }

    static void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (request.trim().equals("CYVOTEC_DISCOVER")) {
                    byte[] answer = ("{\"service\":\"cyvotec\",\"port\":" + PORT + "}").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                System.err.println("discovery: " + e.getMessage());
            }
        }
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    static final Pattern PAIR = Pattern.compile("\\s*" + STRING + "\\s*:\\s*(?:" + STRING + "|([-+.\\w]+))\\s*([,}])");

    /** Reads a flat JSON object of strings, numbers and literals into their texts; null when it can't. */
    static Map<String, String> parseObject(String json) {
        String text = json.trim();
        Map<String, String> values = new HashMap<>();
        if (text.matches("\\{\\s*}")) return values;
        Matcher pair = PAIR.matcher(text);
        for (int at = 1; text.startsWith("{") && pair.region(at, text.length()).lookingAt(); at = pair.end()) {
            values.put(unescape(pair.group(1)), pair.group(2) != null ? unescape(pair.group(2)) : pair.group(3));
            if (pair.group(4).equals("}")) return pair.end() == text.length() ? values : null;
        }
        return null;
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && text.charAt(++i) == 'u') {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else if (c == '\\') {
                c = text.charAt(i);
                out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
