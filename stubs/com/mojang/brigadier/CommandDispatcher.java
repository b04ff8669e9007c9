// Stand-in for Brigadier's CommandDispatcher: walks the typed words through the registered tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) {
        // Unlike Brigadier, which throws CommandSyntaxException, this stub throws
        // IllegalArgumentException, and an argument node can match before a literal sibling.
        String unknown = "Unknown or incomplete command: " + input;
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        for (String word : input.trim().split(" +")) {
            node = node.children.stream().filter(child -> child.type != null || child.name.equals(word))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(unknown));
            if (node.type != null) {
                arguments.put(node.name, node.type.parse(word));
            }
        }
        if (node.command == null) {
            throw new IllegalArgumentException(unknown);
        }
        return node.command.applyAsInt(new CommandContext<>(source, arguments));
    }
}
