// Stand-in for Bilibili's servers on this machine: QR login, user cards, getDanmuInfo and the danmaku WebSocket.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class BilibiliServer extends WebSocketServer {
    private final String token = UUID.randomUUID().toString();
    private final Map<String, Integer> qrCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> confirmedUids = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Long, String> names = new ConcurrentHashMap<>();
    private volatile String newestKey = "";

    public BilibiliServer() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 2245));
        setReuseAddr(true);
        SSLContext ssl = SSLContext.getDefault();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public static void main(String[] args) throws Exception {
        BilibiliServer server = new BilibiliServer();
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                server.command(line);
            } catch (RuntimeException e) {
                System.out.println("scan | confirm UID | expire | danmaku ROOMID UID NAME TEXT...");
            }
        }
        System.exit(0);
    }

    public void command(String line) throws IOException {
        String[] words = line.trim().split(" +", 5);
        switch (words[0]) {
            case "scan" -> qrCodes.put(newestKey, 86090);
            case "expire" -> qrCodes.put(newestKey, 86038);
            case "confirm" -> {
                confirmedUids.put(newestKey, Long.parseLong(words[1]));
                qrCodes.put(newestKey, 0);
            }
            case "danmaku" -> danmaku(Long.parseLong(words[1]), Long.parseLong(words[2]), words[3], words[4]);
            default -> throw new IllegalArgumentException(line);
        }
    }

    private void danmaku(long room, long uid, String name, String text) throws IOException {
        names.put(uid, name);
        for (WebSocket socket : getConnections()) {
            long[] joined = socket.getAttachment();
            if (joined != null && joined[0] == room) {
                // Bilibili's DANMU_MSG info array holds many more fields; this one has only the
                // text and [uid, masked name], with uid 0 for a viewer who joined as 0.
                String command = String.format("{\"cmd\":\"DANMU_MSG:4:0:2:2:2:0\",\"info\":[[],%s,[%d,%s]]}",
                        new JsonPrimitive(text), joined[1] == 0 ? 0 : uid, new JsonPrimitive(name.charAt(0) + "***"));
                ByteArrayOutputStream zlib = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
                    out.write(packet(0, 5, command.getBytes(UTF_8)));
                }
                socket.send(packet(2, 5, zlib.toByteArray()));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String value = query == null ? "" : query.split("[=&]")[1];
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/x/passport-login/web/qrcode/generate" -> {
                newestKey = UUID.randomUUID().toString().replace("-", "");
                qrCodes.put(newestKey, 86101);
                body = "{\"code\":0,\"data\":{\"url\":\"https://passport.bilibili.com/qr?key="
                        + newestKey + "\",\"qrcode_key\":\"" + newestKey + "\"}}";
            }
            case "/x/passport-login/web/qrcode/poll" -> {
                int code = qrCodes.getOrDefault(value, 86038);
                if (code == 0) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().put("Set-Cookie", List.of("SESSDATA=" + session + "; HttpOnly",
                            "bili_jct=" + UUID.randomUUID(), "DedeUserID=" + confirmedUids.get(value) + "; Path=/"));
                }
                body = "{\"code\":0,\"data\":{\"code\":" + code + "}}";
            }
            case "/x/web-interface/card" -> {
                String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                String name = names.get(Long.parseLong(value));
                body = name != null && sessions.stream().anyMatch(s -> cookie.contains("SESSDATA=" + s))
                        ? "{\"code\":0,\"data\":{\"card\":{\"name\":" + new JsonPrimitive(name) + "}}}"
                        : "{\"code\":-101}";
            }
            // Ignores the room id and always lists one host on port 2245 with one token, where
            // Bilibili answers per room.
            case "/xlive/web-room/v1/index/getDanmuInfo" -> body = "{\"code\":0,\"data\":{\"token\":\"" + token
                    + "\",\"host_list\":[{\"host\":\"broadcastlv.chat.bilibili.com\",\"wss_port\":2245}]}}";
            default -> body = "{\"code\":-404}";
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
        int operation = message.getInt(8);
        byte[] body = new byte[message.remaining() - 16];
        message.position(16).get(body);
        if (operation == 2) {
            // The reply body is four zero bytes, where Bilibili sends the room's popularity count.
            socket.send(packet(1, 3, new byte[4]));
        } else if (operation == 7) {
            JsonObject auth = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            if (!auth.get("key").getAsString().equals(token)) {
                socket.close();
                return;
            }
            long room = auth.get("roomid").getAsLong();
            long uid = auth.get("uid").getAsLong();
            socket.setAttachment(new long[] {room, uid});
            socket.send(packet(1, 8, "{\"code\":0}".getBytes(UTF_8)));
            System.out.println("Client joined room " + room + " as uid " + uid);
        }
    }

    private static byte[] packet(int version, int operation, byte[] body) {
        return ByteBuffer.allocate(16 + body.length).putInt(16 + body.length).putShort((short) 16)
                .putShort((short) version).putInt(operation).putInt(1).put(body).array();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.out.println("[error] " + e);
    }

    @Override
    public void onStart() {
        System.out.println("Bilibili stand-in ready");
    }
}
