// Stand-in for the game client: a client thread and a chat that prints each message as a line.
package net.minecraft.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.network.chat.Component;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final ExecutorService clientThread = Executors.newSingleThreadExecutor();
    public final Gui gui = new Gui();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        clientThread.execute(task);
    }

    public static class Gui {
        public final Gui hud = this;

        public Gui getChat() {
            return this;
        }

        public void addClientSystemMessage(Component message) {
            System.out.println(message.getString());
        }
    }
}
