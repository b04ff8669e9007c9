// Stand-in for Fabric API's client command source: its messages go to the game chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public Minecraft getClient() {
        return Minecraft.getInstance();
    }

    public void sendFeedback(Component message) {
        getClient().gui.hud.getChat().addClientSystemMessage(message);
    }

    public void sendError(Component message) {
        sendFeedback(Component.literal("[error] ").append(message));
    }
}
