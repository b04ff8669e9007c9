/*
 * Runs Bilibili's QR login on one background thread and keeps the session cookie for the rest of
 * the mod. login() cancels any earlier attempt and submits runLogin. runLogin fetches a QR code,
 * prints it through the callback as rows of block characters, then polls once a second until the
 * answer is confirmed or expired. On confirmation the Set-Cookie headers become the cookie string
 * that getCookie() and isLoggedIn() read from other threads.
 */
package neko.shulker.mcdanmaku.bilibili;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import neko.shulker.mcdanmaku.Mcdanmaku;

import net.minecraft.network.chat.Component;

/**
 * Logs in to Bilibili with a QR code that the user scans in the Bilibili app. The session cookie
 * lives in memory only, so every game start needs a new login.
 */
public class BiliAuthManager {
    private static final String GENERATE_URL = "https://passport.bilibili.com/x/passport-login/web/qrcode/generate";
    private static final String POLL_URL = "https://passport.bilibili.com/x/passport-login/web/qrcode/poll?qrcode_key=";
    private static final List<String> SESSION_COOKIES = List.of("SESSDATA", "bili_jct", "DedeUserID");
    /**
     * Values of data.code in the poll answer; any other value leaves runLogin polling.
     */
    private static final int CONFIRMED = 0;
    private static final int SCANNED = 86090;
    private static final int EXPIRED = 86038;
    private static final long POLL_INTERVAL_MS = 1000;

    private final HttpClient httpClient = HttpClient.newHttpClient();
    // One thread, so a login that is still polling must be cancelled before a new one can run.
    private final ExecutorService loginThread = Executors.newSingleThreadExecutor();
    /**
     * Starts as a completed future so that the first login() has nothing to cancel.
     */
    private Future<?> currentLogin = CompletableFuture.completedFuture(null);
    /**
     * Null means logged out; volatile because the login thread writes it and other threads read
     * it.
     */
    private volatile String cookie;

    /**
     * Shows a new QR code through the callback and reports the login's progress there. Any
     * earlier login that is still waiting is cancelled.
     */
    public synchronized void login(Consumer<Component> callback) {
        // cancel(true) interrupts the thread if it is still in runLogin, so its sleep or request
        // throws InterruptedException and it returns quietly.
        currentLogin.cancel(true);
        currentLogin = loginThread.submit(() -> runLogin(callback));
    }

    public void logout() {
        // A login still polling is not cancelled here and can set the cookie again once confirmed.
        cookie = null;
    }

    public boolean isLoggedIn() {
        return cookie != null;
    }

    /**
     * The SESSDATA, bili_jct and DedeUserID cookies as one Cookie header value.
     */
    public Optional<String> getCookie() {
        return Optional.ofNullable(cookie);
    }

    private void runLogin(Consumer<Component> callback) {
        try {
            JsonObject qrCode = data(get(GENERATE_URL));
            // A requested size of 0 by 0 makes ZXing use one matrix cell per module, quiet zone
            // included.
            BitMatrix matrix = new QRCodeWriter().encode(qrCode.get("url").getAsString(), BarcodeFormat.QR_CODE, 0, 0);
            callback.accept(Component.literal("Scan this QR code with the Bilibili app:"));
            for (int y = 0; y < matrix.getHeight(); y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Two characters per module keep the code roughly square in chat text.
                    row.append(matrix.get(x, y) ? "\u2588\u2588" : "  ");
                }
                callback.accept(Component.literal(row.toString()));
            }
            boolean scanned = false;
            while (true) {
                Thread.sleep(POLL_INTERVAL_MS);
                HttpResponse<String> response = get(POLL_URL + qrCode.get("qrcode_key").getAsString());
                int code = data(response).get("code").getAsInt();
                if (code == CONFIRMED) {
                    // Keeps the name=value part of each wanted cookie, so "SESSDATA=abc; HttpOnly"
                    // becomes "SESSDATA=abc", and joins them as "SESSDATA=abc; bili_jct=def"; with
                    // no matching header the cookie is an empty string, not null.
                    cookie = response.headers().allValues("Set-Cookie").stream()
                            .map(header -> header.split(";", 2)[0])
                            .filter(pair -> SESSION_COOKIES.contains(pair.split("=", 2)[0]))
                            .collect(Collectors.joining("; "));
                    callback.accept(Component.literal("Logged in to Bilibili."));
                    return;
                }
                if (code == EXPIRED) {
                    callback.accept(Component.literal("QR code expired. Run /danmaku login again."));
                    return;
                }
                // The answer repeats while waiting for confirmation, so the flag limits the
                // message to once.
                if (code == SCANNED && !scanned) {
                    scanned = true;
                    callback.accept(Component.literal("QR code scanned. Confirm the login in the Bilibili app."));
                }
            }
        } catch (InterruptedException e) {
            // A newer login replaced this one.
        } catch (Exception e) {
            Mcdanmaku.LOGGER.warn("Bilibili QR login failed", e);
            // Network errors and answers without the expected fields end here and are shown with
            // the exception's text.
            callback.accept(Component.literal("Bilibili login failed: " + e));
        }
    }

    private HttpResponse<String> get(String url) throws Exception {
        return httpClient.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject data(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("data");
    }
}
