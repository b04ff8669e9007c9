/*
 * Client entry point that takes the shared danmaku client and auth manager from the main mod class
 * and wires them into the /danmaku commands. It also sets up the display of incoming danmaku: each
 * message is passed to the client thread and shown as a local system chat line of the form [user]:
 * text, with the user name colored.
 */
package neko.shulker.mcdanmaku.client;

import neko.shulker.mcdanmaku.Mcdanmaku;
import neko.shulker.mcdanmaku.bilibili.BiliAuthManager;
import neko.shulker.mcdanmaku.bilibili.BiliDanmakuClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class McdanmakuClient implements ClientModInitializer {

    /**
     * RGB color for the user name: red 0x00, green 0xAA, blue 0xFF.
     */
    private static final int USERNAME_COLOR = 0xAAFF;

    @Override
    public void onInitializeClient() {
        BiliDanmakuClient client = Mcdanmaku.getDanmakuClient();
        BiliAuthManager authManager = Mcdanmaku.getAuthManager();
        DanmakuClientCommand command = new DanmakuClientCommand(client, authManager);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> command.register(dispatcher));

        // Without a danmaku client no display callback is installed; the commands are still
        // registered and report the client as not initialized.
        if (client != null) {
            client.setOnDanmakuCallback(msg -> {
                Minecraft minecraft = Minecraft.getInstance();
                // The callback may run off the client thread, so the chat update is queued onto
                // it. The null checks drop the message if the GUI or HUD is not ready yet.
                minecraft.execute(() -> {
                    if (minecraft.gui != null && minecraft.gui.hud != null) {
                        MutableComponent message = Component.literal("[");
                        message.append(Component.literal(msg.username())
                                .setStyle(Style.EMPTY.withColor(USERNAME_COLOR)));
                        message.append(Component.literal("]: "));
                        message.append(Component.literal(msg.text()));
                        minecraft.gui.hud.getChat().addClientSystemMessage(message);
                    }
                });
            });
        }
    }
}
