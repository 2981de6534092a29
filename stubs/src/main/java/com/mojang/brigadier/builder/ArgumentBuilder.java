/* Stand-in for Brigadier's ArgumentBuilder: a node of the command tree, with its children and command. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() { return arguments; }

    public Command<S> getCommand() { return command; }

    /** Where this node's match of the input that starts at pos ends, or -1. */
    public abstract int match(String input, int pos);

    /** Keeps the matched text as an argument value, if this node is an argument. */
    public void store(Map<String, Object> arguments, String text) { }

    static int wordEnd(String input, int pos) {
        int space = input.indexOf(' ', pos);
        return space < 0 ? input.length() : space;
    }
}
