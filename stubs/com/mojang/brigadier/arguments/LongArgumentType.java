// Stand-in for Brigadier's LongArgumentType: a whole number no smaller than its minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public record LongArgumentType(long minimum) {
    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return (Long) context.arguments().get(name);
    }

    public long parse(String word) {
        long value = Long.parseLong(word);
        if (value < minimum) {
            // Brigadier throws CommandSyntaxException with this text; the stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Long must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
