/*
 * Registers a /danmaku command tree and routes each subcommand to a handler that drives either a
 * shared danmaku client or a Bilibili auth manager. Both collaborators live in static fields
 * filled by initClient, and each handler first checks its collaborator for null, sending a failure
 * and returning 0 if it is missing. Handlers return 1 on success and 0 on failure, as Brigadier
 * expects. Room setting, start, stop and status use the client, while login, logout and login
 * status use the auth manager.
 */
package neko.shulker.mcdanmaku.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import neko.shulker.mcdanmaku.bilibili.BiliAuthManager;
import neko.shulker.mcdanmaku.bilibili.BiliDanmakuClient;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class DanmakuCommand {
    /**
     * Shared by every handler; stays null until initClient runs, so commands issued earlier only
     * report that nothing is initialized.
     */
    private static BiliDanmakuClient client;
    private static BiliAuthManager authManager;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The roomId argument has a minimum of 1, so Brigadier rejects zero or negative IDs before
        // executeSet is ever reached.
        dispatcher.register(Commands.literal("danmaku")
                .then(Commands.literal("set")
                        .then(Commands.argument("roomId", LongArgumentType.longArg(1))
                                .executes(DanmakuCommand::executeSet)))
                .then(Commands.literal("start")
                        .executes(DanmakuCommand::executeStart))
                .then(Commands.literal("stop")
                        .executes(DanmakuCommand::executeStop))
                .then(Commands.literal("status")
                        .executes(DanmakuCommand::executeStatus))
                .then(Commands.literal("login")
                        .executes(DanmakuCommand::executeLogin))
                .then(Commands.literal("logout")
                        .executes(DanmakuCommand::executeLogout))
                .then(Commands.literal("loginstatus")
                        .executes(DanmakuCommand::executeLoginStatus)));
    }

    /**
     * Must be called before the commands are useful; calling it again replaces both references for
     * all later commands.
     */
    public static void initClient(BiliDanmakuClient danmakuClient, BiliAuthManager biliAuthManager) {
        client = danmakuClient;
        authManager = biliAuthManager;
    }

    private static int executeSet(CommandContext<CommandSourceStack> context) {
        // Read before the null check, which is fine because the argument is already parsed and
        // bounded to 1 or more.
        long roomId = LongArgumentType.getLong(context, "roomId");
        if (client == null) {
            context.getSource().sendFailure(Component.literal("Danmaku client not initialized."));
            return 0;
        }
        client.setRoomId(roomId);
        // The ID is stored either way; only the message differs, telling a user whose client is
        // running to stop and start it for the new room.
        if (client.isRunning()) {
            context.getSource().sendSuccess(() -> Component.literal("Room ID set to " + roomId + ". It will take effect after you run /danmaku stop and /danmaku start."), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("Room ID set to " + roomId + "."), false);
        }
        return 1;
    }

    private static int executeStart(CommandContext<CommandSourceStack> context) {
        if (client == null) {
            context.getSource().sendFailure(Component.literal("Danmaku client not initialized."));
            return 0;
        }
        if (client.isRunning()) {
            context.getSource().sendFailure(Component.literal("Danmaku client is already running."));
            return 0;
        }
        // Checks run in order: initialized, not already running, then a room ID above zero.
        // Because /danmaku set can only store 1 or more, this check rejects a room ID that was
        // never given through set.
        if (client.getRoomId() <= 0) {
            context.getSource().sendFailure(Component.literal("No room ID set. Use /danmaku set <roomId> first."));
            return 0;
        }
        client.start();
        // The room ID is read again inside the message supplier rather than captured from the
        // check above.
        context.getSource().sendSuccess(() -> Component.literal("Danmaku client started for room " + client.getRoomId() + "."), false);
        return 1;
    }

    private static int executeStop(CommandContext<CommandSourceStack> context) {
        if (client == null) {
            context.getSource().sendFailure(Component.literal("Danmaku client not initialized."));
            return 0;
        }
        // Stopping a client that is not running is reported as a failure rather than silently
        // ignored.
        if (!client.isRunning()) {
            context.getSource().sendFailure(Component.literal("Danmaku client is not running."));
            return 0;
        }
        client.stop();
        context.getSource().sendSuccess(() -> Component.literal("Danmaku client stopped."), false);
        return 1;
    }

    private static int executeStatus(CommandContext<CommandSourceStack> context) {
        if (client == null) {
            context.getSource().sendFailure(Component.literal("Danmaku client not initialized."));
            return 0;
        }
        long roomId = client.getRoomId();
        boolean running = client.isRunning();
        String status = running ? "Running" : "Stopped";
        // For example, a stopped client with room ID 0 produces "Status: Stopped | Room: Not set".
        String roomInfo = roomId > 0 ? String.valueOf(roomId) : "Not set";
        context.getSource().sendSuccess(() -> Component.literal("Status: " + status + " | Room: " + roomInfo), false);
        return 1;
    }

    private static int executeLogin(CommandContext<CommandSourceStack> context) {
        if (authManager == null) {
            context.getSource().sendFailure(Component.literal("Bilibili auth manager not initialized."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Starting Bilibili QR login..."), false);
        // Each message the auth manager passes to the callback is relayed to the command source as
        // a success message. The returned 1 means only that login was invoked, not that it
        // succeeded.
        authManager.login(message -> context.getSource().sendSuccess(() -> message, false));
        return 1;
    }

    private static int executeLogout(CommandContext<CommandSourceStack> context) {
        if (authManager == null) {
            context.getSource().sendFailure(Component.literal("Bilibili auth manager not initialized."));
            return 0;
        }
        authManager.logout();
        context.getSource().sendSuccess(() -> Component.literal("Bilibili logged out."), false);
        return 1;
    }

    private static int executeLoginStatus(CommandContext<CommandSourceStack> context) {
        if (authManager == null) {
            context.getSource().sendFailure(Component.literal("Bilibili auth manager not initialized."));
            return 0;
        }
        // Reports the current login state without contacting the client.
        String status = authManager.isLoggedIn() ? "Logged in" : "Not logged in";
        context.getSource().sendSuccess(() -> Component.literal("Bilibili login status: " + status), false);
        return 1;
    }
}
