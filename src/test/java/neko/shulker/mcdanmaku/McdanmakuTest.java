/*
 * Starts BilibiliServer and the game's Main in one JVM, collects every line printed to System.out
 * in a queue, and drives the mod by typing commands and sending server console commands. expect()
 * takes lines off the queue until the wanted one appears, so unrelated output is passed over.
 * Later tests rely on the state earlier ones leave, such as being logged out.
 */
package neko.shulker.mcdanmaku;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import neko.shulker.mcdanmaku.bilibili.BiliUserNameResolver;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import server.BilibiliServer;

/**
 * Runs the mod in the game stand-in against the Bilibili stand-in and reads what the game prints.
 * The tests share the game, so they run in name order.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class McdanmakuTest {
    private static final String QR_HEADER = "Scan this QR code with the Bilibili app:";
    private static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private static BilibiliServer bilibili;

    @BeforeAll
    static void startGame() throws Exception {
        // Swapped in before the server and game start, so every line either prints lands in the
        // queue.
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                // PrintStream flushes after each write and again after each line.
                if (size() > 0) {
                    // split drops trailing empty strings, so "Room ID set to 5.\n" adds one line
                    // and a blank line adds none.
                    printed.addAll(List.of(toString(UTF_8).split("\n")));
                    reset();
                }
            }
        }, true, UTF_8));
        bilibili = new BilibiliServer();
        bilibili.start();
        Main.start();
    }

    /** Waits for the line, passing over the lines printed before it. */
    private static void expect(String line) throws InterruptedException {
        // The 10-second wait starts over with each line taken, so the test fails only after 10
        // seconds with nothing printed.
        for (String next; (next = printed.poll(10, SECONDS)) != null; ) {
            if (next.equals(line)) {
                return;
            }
        }
        fail("not printed: " + line);
    }

    private static void type(String line, String answer) throws InterruptedException {
        Main.type(line);
        expect(answer);
    }

    @Test
    void commandsAnswerOnBothTrees() throws Exception {
        // Runs first in name order, so the room is still unset.
        type("/danmaku status", "Status: Stopped | Room: Not set");
        // A leading slash sends the line to the client dispatcher, none to the server dispatcher.
        for (String tree : List.of("/", "")) {
            type(tree + "danmaku start", "[error] No room ID set. Use /danmaku set <roomId> first.");
            type(tree + "danmaku stop", "[error] Danmaku client is not running.");
            type(tree + "danmaku set 0", "[error] Long must not be less than 1, found 0");
        }
        for (String tree : List.of("/", "")) {
            type(tree + "danmaku set 5", "Room ID set to 5.");
            type(tree + "danmaku status", "Status: Stopped | Room: 5");
        }
    }

    @Test
    void loginShowsQrCodeThenScanConfirmLogoutAndExpiry() throws Exception {
        type("/danmaku login", QR_HEADER);
        // The first line after the header is expected to be a QR row of only blocks and spaces.
        assertTrue(printed.poll(10, SECONDS).matches("[\u2588 ]+"));
        bilibili.command("scan");
        expect("QR code scanned. Confirm the login in the Bilibili app.");
        bilibili.command("confirm 1001");
        expect("Logged in to Bilibili.");
        type("/danmaku loginstatus", "Bilibili login status: Logged in");
        type("/danmaku logout", "Bilibili logged out.");
        type("/danmaku loginstatus", "Bilibili login status: Not logged in");
        type("danmaku login", QR_HEADER);
        bilibili.command("expire");
        expect("QR code expired. Run /danmaku login again.");
    }

    @Test
    void resolverFallsBackThenLooksUpOnceAndCaches() throws Exception {
        BiliUserNameResolver resolver = new BiliUserNameResolver(Mcdanmaku.getAuthManager());
        // Only gives uid 50 the name Bob on the server.
        bilibili.command("danmaku 1 50 Bob x");
        type("danmaku login", QR_HEADER);
        bilibili.command("confirm 1002");
        expect("Logged in to Bilibili.");
        // uid 0 is expected to give back the fallback name.
        assertEquals("B***", resolver.resolve(0, "B***").get());
        assertEquals("Bob", resolver.resolve(50, "B***").get());
        // The server's name changes, but the cached Bob is still expected.
        bilibili.command("danmaku 1 50 Carol x");
        assertEquals("Bob", resolver.resolve(50, "B***").get());
        type("danmaku logout", "Bilibili logged out.");
        // After logout the fallback is expected again, despite the cached name.
        assertEquals("B***", resolver.resolve(50, "B***").get());
    }

    @Test
    void streamsDanmakuIntoChat() throws Exception {
        type("/danmaku set 7", "Room ID set to 7.");
        type("/danmaku start", "Danmaku client started for room 7.");
        // uid 0 because the previous test ended with a logout.
        expect("Client joined room 7 as uid 0");
        type("/danmaku status", "Status: Running | Room: 7");
        bilibili.command("danmaku 7 42 Alice hello");
        // Joined as uid 0, the client gets the masked name; the escape codes are how
        // MutableComponent.getString() prints a colored name.
        expect("[\u001b[38;2;0;170;255mA***\u001b[0m]: hello");
        type("/danmaku login", QR_HEADER);
        // No scan step: the poll answer goes straight to confirmed.
        bilibili.command("confirm 1001");
        expect("Logged in to Bilibili.");
        type("/danmaku stop", "Danmaku client stopped.");
        type("/danmaku start", "Danmaku client started for room 7.");
        expect("Client joined room 7 as uid 1001");
        bilibili.command("danmaku 7 42 Alice hi");
        // With a session the card lookup gives the full name.
        expect("[\u001b[38;2;0;170;255mAlice\u001b[0m]: hi");
        type("/danmaku start", "[error] Danmaku client is already running.");
        type("/danmaku stop", "Danmaku client stopped.");
        type("/danmaku status", "Status: Stopped | Room: 7");
    }
}
