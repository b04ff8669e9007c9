/*
 * Fabric mod entry point that creates one auth manager, gives it to the danmaku client, passes
 * both to the command class, and registers the commands whenever Fabric fires its command
 * registration event.
 */
package neko.shulker.mcdanmaku;

import neko.shulker.mcdanmaku.bilibili.BiliAuthManager;
import neko.shulker.mcdanmaku.bilibili.BiliDanmakuClient;
import neko.shulker.mcdanmaku.command.DanmakuCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mcdanmaku implements ModInitializer {

    public static final String MOD_ID = "mcdanmaku";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static BiliDanmakuClient danmakuClient;
    private static BiliAuthManager authManager;

    @Override
    public void onInitialize() {
        authManager = new BiliAuthManager();
        // The client needs the auth manager it is given, so the manager has to be built first.
        danmakuClient = new BiliDanmakuClient(authManager);
        DanmakuCommand.initClient(danmakuClient, authManager);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                DanmakuCommand.register(dispatcher));

        LOGGER.info("MCDanmaku initialized.");
    }

    /**
     * Returns null until onInitialize has run.
     */
    public static BiliDanmakuClient getDanmakuClient() {
        return danmakuClient;
    }

    public static BiliAuthManager getAuthManager() {
        return authManager;
    }
}
