/*
 * Turns a numeric Bilibili user id into a display name by querying the user card endpoint with the
 * logged-in account's cookie, and falls back to a caller-supplied name whenever the lookup can't
 * run or fails. resolve does all the cheap checks synchronously and returns an already completed
 * future for them. Only a real HTTP lookup runs asynchronously, through fetchName. Successful
 * names go into a concurrent map that is shared by all calls and kept for the life of the object.
 */
package neko.shulker.mcdanmaku.bilibili;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import neko.shulker.mcdanmaku.Mcdanmaku;

public class BiliUserNameResolver {
    /**
     * The uid fills the %d slot; for example, uid 12345 gives a URL ending in card?mid=12345.
     */
    private static final String CARD_URL = "https://api.bilibili.com/x/web-interface/card?mid=%d";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private final BiliAuthManager authManager;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Holds only non-blank names from successful lookups and has no eviction. Failures are not
     * cached, so a uid that keeps failing is fetched again on every call.
     */
    private final Map<Long, String> cache = new ConcurrentHashMap<>();

    public BiliUserNameResolver(BiliAuthManager authManager) {
        this.authManager = authManager;
    }

    public CompletableFuture<String> resolve(long uid, String fallbackName) {
        if (uid <= 0) {
            Mcdanmaku.LOGGER.info("Username resolve fallback: invalid uid={}, fallback={}", uid, fallbackName);
            return CompletableFuture.completedFuture(fallbackName);
        }

        // This check comes before the cache lookup, so while logged out the fallback is returned
        // even for a uid whose name was resolved earlier.
        if (authManager == null || !authManager.isLoggedIn()) {
            Mcdanmaku.LOGGER.info("Username resolve fallback: not logged in, uid={}, fallback={}", uid, fallbackName);
            return CompletableFuture.completedFuture(fallbackName);
        }

        String cachedName = cache.get(uid);
        if (cachedName != null) {
            Mcdanmaku.LOGGER.info("Username resolve cache hit: uid={}, name={}", uid, cachedName);
            return CompletableFuture.completedFuture(cachedName);
        }

        Optional<String> cookieOpt = authManager.getCookie();
        if (cookieOpt.isEmpty()) {
            Mcdanmaku.LOGGER.info("Username resolve fallback: no cookie, uid={}, fallback={}", uid, fallbackName);
            return CompletableFuture.completedFuture(fallbackName);
        }

        Mcdanmaku.LOGGER.info("Username resolve HTTP lookup: uid={}, fallback={}", uid, fallbackName);
        // supplyAsync without an executor runs fetchName on the common fork-join pool. fetchName
        // catches its own exceptions, so the future completes normally with either the name or the
        // fallback.
        return CompletableFuture.supplyAsync(() -> fetchName(uid, fallbackName, cookieOpt.get()));
    }

    private String fetchName(long uid, String fallbackName, String cookie) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(String.format(CARD_URL, uid)))
                    .header("User-Agent", USER_AGENT)
                    .header("Referer", "https://space.bilibili.com/" + uid)
                    .header("Cookie", cookie)
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // A response is accepted only when code is 0 and data.card.name is present and not
            // blank. A missing field or a non-JSON body throws, and the catch below handles it.
            if (json.get("code").getAsInt() == 0) {
                JsonObject card = json.getAsJsonObject("data").getAsJsonObject("card");
                String name = card.get("name").getAsString();
                if (!name.isBlank()) {
                    cache.put(uid, name);
                    Mcdanmaku.LOGGER.info("Username resolve success: uid={}, name={}, fallback={}", uid, name, fallbackName);
                    return name;
                }
            }
            // Reached for a non-zero code or a blank name; the raw body is logged to show what the
            // API returned.
            Mcdanmaku.LOGGER.warn("Failed to resolve Bilibili username for uid {}: {}", uid, response.body());
        } catch (Exception e) {
            Mcdanmaku.LOGGER.warn("Failed to resolve Bilibili username for uid {}", uid, e);
        }
        return fallbackName;
    }
}
