// Stand-in for the game and Fabric Loader: starts the mod's entrypoints, then types console lines as commands.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;

public class Main {
    private static final CommandDispatcher<CommandSourceStack> SERVER = new CommandDispatcher<>();
    private static final CommandDispatcher<FabricClientCommandSource> CLIENT = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            type(line);
        }
        System.exit(0);
    }

    public static void start() throws Exception {
        // Like Fabric Loader it reads fabric.mod.json entrypoints, but only the main and client
        // lists, through no-argument constructors.
        JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json")))
                .getAsJsonObject().getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name)).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        CommandRegistrationCallback.EVENT.forEach(listener -> listener.register(SERVER, null, null));
        ClientCommandRegistrationCallback.EVENT.forEach(listener -> listener.register(CLIENT, null));
    }

    private static Object create(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString()).getConstructor().newInstance();
    }

    /**
     * Minecraft's Main has no such method; a leading slash runs the line as a client command on
     * the client thread, otherwise as a server command here.
     */
    public static void type(String line) {
        if (line.startsWith("/")) {
            Minecraft.getInstance().execute(() -> run(CLIENT, line.substring(1), new FabricClientCommandSource()));
        } else {
            run(SERVER, line, new CommandSourceStack());
        }
    }

    private static <S> void run(CommandDispatcher<S> dispatcher, String input, S source) {
        try {
            dispatcher.execute(input, source);
        } catch (IllegalArgumentException e) {
            System.out.println("[error] " + e.getMessage());
        }
    }
}
