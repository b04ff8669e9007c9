// Stand-in for Fabric API's client command builders.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public final class ClientCommands {
    public static ArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    /**
     * Fabric's version takes any ArgumentType; this one only longs.
     */
    public static ArgumentBuilder<FabricClientCommandSource> argument(String name, LongArgumentType type) {
        return new ArgumentBuilder<>(name, type);
    }
}
