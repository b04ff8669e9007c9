/*
 * Connects to a live room's danmaku stream and turns its packets into DanmakuMessage callbacks.
 * start() looks up the room's WebSocket host and token over HTTP, opens the socket with a
 * Listener, sends the auth packet and schedules a heartbeat every 30 seconds; stop() cancels the
 * heartbeat and closes the socket. The Listener gathers each message's fragments for decode(),
 * which unpacks zlib bodies recursively and resolves each comment's sender name before calling the
 * callback. Close and error reports go through disconnected(), which stops the client only for the
 * current connection.
 */
package neko.shulker.mcdanmaku.bilibili;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import neko.shulker.mcdanmaku.Mcdanmaku;

/**
 * Receives a Bilibili live room's danmaku over the room's WebSocket stream and hands each comment,
 * with the sender's name resolved, to a callback. A room id of 0 means that no room is set.
 */
public class BiliDanmakuClient {
    private static final String DANMU_INFO_URL = "https://api.live.bilibili.com/xlive/web-room/v1/index/getDanmuInfo?id=%d&type=0";
    /**
     * %s gets the token's JsonElement text, so a string token keeps its JSON quotes in the body.
     */
    private static final String AUTH_BODY = "{\"uid\":%d,\"roomid\":%d,\"protover\":2,\"platform\":\"web\",\"type\":2,\"key\":%s}";
    private static final Pattern USER_ID = Pattern.compile("DedeUserID=(\\d+)");
    /**
     * Each packet starts with a 16-byte header: total length (4 bytes), header length (2), version
     * (2), operation (4) and a sequence number (4).
     */
    private static final int HEADER_LENGTH = 16;
    private static final int ZLIB_VERSION = 2;
    private static final int OP_HEARTBEAT = 2;
    private static final int OP_COMMAND = 5;
    private static final int OP_AUTH = 7;

    /** One viewer comment: the sender's display name and its text. */
    public record DanmakuMessage(String username, String text) {
    }

    private final BiliAuthManager authManager;
    private final BiliUserNameResolver nameResolver;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    private volatile long roomId;
    private volatile boolean running;
    /**
     * Messages decoded before a callback is set are dropped by this default.
     */
    private volatile Consumer<DanmakuMessage> onDanmaku = message -> { };
    // The connection of the latest start(); it completes once the auth packet is sent.
    private CompletableFuture<WebSocket> connection;
    private ScheduledFuture<?> heartbeatTask;

    public BiliDanmakuClient(BiliAuthManager authManager) {
        this.authManager = authManager;
        this.nameResolver = new BiliUserNameResolver(authManager);
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public long getRoomId() {
        return roomId;
    }

    public boolean isRunning() {
        return running;
    }

    public void setOnDanmakuCallback(Consumer<DanmakuMessage> callback) {
        onDanmaku = callback;
    }

    /**
     * Marks the client running and connects in the background. A logged-in user joins the room
     * with the uid of the login; a failed connection is logged and stops the client.
     */
    public synchronized void start() {
        running = true;
        // The room is read once so the info request and the auth body agree even if setRoomId runs
        // meanwhile.
        long room = roomId;
        Optional<String> cookie = authManager.getCookie();
        // A cookie holding "DedeUserID=1001" gives uid 1001; without a cookie or that entry the
        // uid is 0.
        long uid = cookie.map(USER_ID::matcher).filter(Matcher::find).map(m -> Long.parseLong(m.group(1))).orElse(0L);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(String.format(DANMU_INFO_URL, room)));
        cookie.ifPresent(value -> request.header("Cookie", value));
        Listener listener = new Listener();
        CompletableFuture<WebSocket> current = httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .thenCompose(response -> {
                    JsonObject data = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("data");
                    // Only the first listed host is used.
                    JsonObject host = data.getAsJsonArray("host_list").get(0).getAsJsonObject();
                    URI uri = URI.create("wss://" + host.get("host").getAsString() + ":" + host.get("wss_port").getAsInt() + "/sub");
                    String auth = String.format(AUTH_BODY, uid, room, data.get("token"));
                    return httpClient.newWebSocketBuilder().buildAsync(uri, listener)
                            .thenCompose(socket -> socket.sendBinary(packet(OP_AUTH, auth), true));
                });
        // The listener keeps the same future so that its close and error reports can be matched
        // against connection.
        listener.connection = current;
        connection = current;
        // Catches a failure at any step: the HTTP request, parsing, connecting or sending the auth
        // packet.
        current.exceptionally(error -> {
            disconnected(current, error.toString());
            return null;
        });
        // First beat after 30 s; each beat is chained on the connection, so nothing is sent before
        // it completes and nothing at all if it failed.
        heartbeatTask = heartbeat.scheduleAtFixedRate(() -> current.thenAccept(socket ->
                socket.sendBinary(packet(OP_HEARTBEAT, ""), true)), 30, 30, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        running = false;
        heartbeatTask.cancel(false);
        // If the socket is still connecting, the close is sent once it completes.
        connection.thenAccept(socket -> socket.sendClose(WebSocket.NORMAL_CLOSURE, ""));
    }

    /**
     * Stops the client when the connection that was lost is still the current one, so that a
     * socket closing after a stop and a new start leaves the new connection running.
     */
    private synchronized void disconnected(CompletableFuture<WebSocket> lost, String reason) {
        if (running && lost == connection) {
            Mcdanmaku.LOGGER.warn("Danmaku connection to room {} ended: {}", roomId, reason);
            // Runs while holding this object's lock; stop() is synchronized too, and the lock is
            // reentrant.
            stop();
        }
    }

    /**
     * Reads the packets of one message. A zlib body holds further packets, and each DANMU_MSG
     * command goes to the callback once its sender's name is resolved.
     */
    private void decode(ByteBuffer buffer) throws IOException {
        while (buffer.remaining() >= HEADER_LENGTH) {
            int start = buffer.position();
            // Example: length 40 with headerLength 16 gives a 24-byte body, and the next packet
            // starts at start + 40; the sequence number is skipped by the position jump.
            int length = buffer.getInt();
            int headerLength = buffer.getShort();
            int version = buffer.getShort();
            int operation = buffer.getInt();
            byte[] body = new byte[length - headerLength];
            buffer.position(start + headerLength).get(body);
            if (version == ZLIB_VERSION) {
                // The inflated bytes are whole packets themselves, so they go through the same
                // loop.
                decode(ByteBuffer.wrap(new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes()));
            } else if (operation == OP_COMMAND) {
                // Packets of any other operation are skipped; a command body is JSON text.
                JsonObject command = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                // The command name can carry a suffix, such as DANMU_MSG:4:0:2:2:2:0.
                if (command.get("cmd").getAsString().split(":")[0].equals("DANMU_MSG")) {
                    JsonArray info = command.getAsJsonArray("info");
                    // info[1] is the text and info[2] starts with the sender's uid and name.
                    JsonArray sender = info.get(2).getAsJsonArray();
                    String text = info.get(1).getAsString();
                    // The callback runs on the thread that completes the resolver's future, or
                    // right here if it is already complete.
                    nameResolver.resolve(sender.get(0).getAsLong(), sender.get(1).getAsString())
                            .thenAccept(name -> onDanmaku.accept(new DanmakuMessage(name, text)));
                }
            }
        }
    }

    /**
     * A heartbeat with an empty body is 16 bytes: length 16, header 16, version 1, its operation
     * and sequence 1; flip() readies it for sending.
     */
    private static ByteBuffer packet(int operation, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEADER_LENGTH + bytes.length).putInt(HEADER_LENGTH + bytes.length)
                .putShort((short) HEADER_LENGTH).putShort((short) 1).putInt(operation).putInt(1).put(bytes).flip();
    }

    private class Listener implements WebSocket.Listener {
        /**
         * Collects the fragments of one message until the last one arrives.
         */
        private final ByteArrayOutputStream message = new ByteArrayOutputStream();
        private CompletableFuture<WebSocket> connection;

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            byte[] part = new byte[data.remaining()];
            data.get(part);
            message.writeBytes(part);
            if (last) {
                try {
                    decode(ByteBuffer.wrap(message.toByteArray()));
                } catch (Exception e) {
                    Mcdanmaku.LOGGER.warn("Could not decode a danmaku message", e);
                }
                // Reset even after a decode failure so the next message starts empty.
                message.reset();
            }
            // The WebSocket delivers nothing more until another message is requested.
            socket.request(1);
            // Returning null lets the WebSocket reuse data at once; its bytes were already copied.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            disconnected(connection, "closed with " + statusCode + " " + reason);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            disconnected(connection, error.toString());
        }
    }
}
