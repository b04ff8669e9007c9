// Stand-in for Minecraft's server command builders.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public class Commands {
    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    /**
     * Minecraft's version takes any ArgumentType; this stub only longs.
     */
    public static ArgumentBuilder<CommandSourceStack> argument(String name, LongArgumentType type) {
        return new ArgumentBuilder<>(name, type);
    }
}
