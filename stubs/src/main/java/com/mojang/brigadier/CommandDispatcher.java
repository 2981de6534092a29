/*
 * Stand-in for Brigadier's CommandDispatcher: walks the registered literal/argument tree word by
 * word and runs the command of the node where the input ends; otherwise it throws Brigadier's
 * unknown-command or incorrect-argument error.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns the builder itself, where Brigadier builds and returns a LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int pos = 0;
        while (pos < input.length()) {
            ArgumentBuilder<S, ?> next = null;
            int end = -1;
            // Takes the first child that consumes input, with no backtracking, where Brigadier
            // tries each matching child and keeps the best parse.
            for (ArgumentBuilder<S, ?> child : children) {
                end = child.match(input, pos);
                if (end > pos) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException(node == null ? "Unknown command" : "Incorrect argument for command", input, pos);
            }
            next.store(arguments, input.substring(pos, end));
            node = next;
            children = next.getArguments();
            pos = end < input.length() && input.charAt(end) == ' ' ? end + 1 : end;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown command", input, pos);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
