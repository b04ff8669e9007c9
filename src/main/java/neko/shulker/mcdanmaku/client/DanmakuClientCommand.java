/*
 * Registers the client-side /danmaku command tree and maps each subcommand onto the shared danmaku
 * client or the Bilibili auth manager. Both are passed in and may be null, so each handler first
 * checks the one it needs and reports "not initialized" instead of failing. Handlers return 1 on
 * success and 0 when they refuse, following Brigadier's command result convention. All chat output
 * goes through sendFeedback and sendError, which hand the message to the Minecraft client thread.
 */
package neko.shulker.mcdanmaku.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import neko.shulker.mcdanmaku.bilibili.BiliAuthManager;
import neko.shulker.mcdanmaku.bilibili.BiliDanmakuClient;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public class DanmakuClientCommand {
    private final BiliDanmakuClient client;
    private final BiliAuthManager authManager;

    public DanmakuClientCommand(BiliDanmakuClient client, BiliAuthManager authManager) {
        this.client = client;
        this.authManager = authManager;
    }

    public void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Builds /danmaku set <roomId>, start, stop, status, login, logout and loginstatus.
        // longArg(1) makes Brigadier reject room ids below 1 before executeSet ever runs.
        dispatcher.register(ClientCommands.literal("danmaku")
                .then(ClientCommands.literal("set")
                        .then(ClientCommands.argument("roomId", LongArgumentType.longArg(1))
                                .executes(this::executeSet)))
                .then(ClientCommands.literal("start").executes(this::executeStart))
                .then(ClientCommands.literal("stop").executes(this::executeStop))
                .then(ClientCommands.literal("status").executes(this::executeStatus))
                .then(ClientCommands.literal("login").executes(this::executeLogin))
                .then(ClientCommands.literal("logout").executes(this::executeLogout))
                .then(ClientCommands.literal("loginstatus").executes(this::executeLoginStatus)));
    }

    private int executeSet(CommandContext<FabricClientCommandSource> context) {
        long roomId = LongArgumentType.getLong(context, "roomId");
        if (client == null) {
            sendError(context.getSource(), Component.literal("Danmaku client not initialized."));
            return 0;
        }
        // The id is stored even while the client is running. The feedback below tells the user
        // that a stop and start are needed for it to apply, because this handler does not restart
        // anything.
        client.setRoomId(roomId);
        if (client.isRunning()) {
            sendFeedback(context.getSource(), Component.literal("Room ID set to " + roomId + ". It will take effect after you run /danmaku stop and /danmaku start."));
        } else {
            sendFeedback(context.getSource(), Component.literal("Room ID set to " + roomId + "."));
        }
        return 1;
    }

    private int executeStart(CommandContext<FabricClientCommandSource> context) {
        if (client == null) {
            sendError(context.getSource(), Component.literal("Danmaku client not initialized."));
            return 0;
        }
        // Refuses a second start, so start is only called on a client that reports itself stopped.
        if (client.isRunning()) {
            sendError(context.getSource(), Component.literal("Danmaku client is already running."));
            return 0;
        }
        // A room id of 0 or less counts as unset; for example, getRoomId returning 0 blocks the
        // start and points the user to /danmaku set.
        if (client.getRoomId() <= 0) {
            sendError(context.getSource(), Component.literal("No room ID set. Use /danmaku set <roomId> first."));
            return 0;
        }
        client.start();
        sendFeedback(context.getSource(), Component.literal("Danmaku client started for room " + client.getRoomId() + "."));
        return 1;
    }

    private int executeStop(CommandContext<FabricClientCommandSource> context) {
        if (client == null) {
            sendError(context.getSource(), Component.literal("Danmaku client not initialized."));
            return 0;
        }
        // Mirrors the start guard: stop is only called on a client that reports itself running.
        if (!client.isRunning()) {
            sendError(context.getSource(), Component.literal("Danmaku client is not running."));
            return 0;
        }
        client.stop();
        sendFeedback(context.getSource(), Component.literal("Danmaku client stopped."));
        return 1;
    }

    private int executeStatus(CommandContext<FabricClientCommandSource> context) {
        if (client == null) {
            sendError(context.getSource(), Component.literal("Danmaku client not initialized."));
            return 0;
        }
        long roomId = client.getRoomId();
        boolean running = client.isRunning();
        String status = running ? "Running" : "Stopped";
        // Uses the same unset rule as executeStart; a stopped client with id 0 prints "Status:
        // Stopped | Room: Not set".
        String roomInfo = roomId > 0 ? String.valueOf(roomId) : "Not set";
        sendFeedback(context.getSource(), Component.literal("Status: " + status + " | Room: " + roomInfo));
        return 1;
    }

    private int executeLogin(CommandContext<FabricClientCommandSource> context) {
        if (authManager == null) {
            sendError(context.getSource(), Component.literal("Bilibili auth manager not initialized."));
            return 0;
        }
        sendFeedback(context.getSource(), Component.literal("Starting Bilibili QR login..."));
        // The login flow reports progress through this callback, which can fire after this method
        // has returned. The command returns 1 once the flow has been started, not when login
        // completes.
        authManager.login(message -> sendFeedback(context.getSource(), message));
        return 1;
    }

    private int executeLogout(CommandContext<FabricClientCommandSource> context) {
        if (authManager == null) {
            sendError(context.getSource(), Component.literal("Bilibili auth manager not initialized."));
            return 0;
        }
        authManager.logout();
        sendFeedback(context.getSource(), Component.literal("Bilibili logged out."));
        return 1;
    }

    private int executeLoginStatus(CommandContext<FabricClientCommandSource> context) {
        if (authManager == null) {
            sendError(context.getSource(), Component.literal("Bilibili auth manager not initialized."));
            return 0;
        }
        String status = authManager.isLoggedIn() ? "Logged in" : "Not logged in";
        sendFeedback(context.getSource(), Component.literal("Bilibili login status: " + status));
        return 1;
    }

    /**
     * Queues the message on the client's execute loop, so it is shown on the client thread even
     * when called from another thread, such as the login callback.
     */
    private void sendFeedback(FabricClientCommandSource source, Component message) {
        source.getClient().execute(() -> source.sendFeedback(message));
    }

    /**
     * Same hand-off to the client thread as sendFeedback, but shows the message in error style.
     */
    private void sendError(FabricClientCommandSource source, Component message) {
        source.getClient().execute(() -> source.sendError(message));
    }
}
