/* Stand-in for Brigadier's RequiredArgumentBuilder: a named argument of a string type. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    /**
     * Every type but a greedy string takes one word, kept as text, where Brigadier parses the
     * value with its type.
     */
    @Override
    public int match(String input, int pos) {
        return type instanceof StringArgumentType s && s.isGreedy() ? input.length() : wordEnd(input, pos);
    }

    @Override
    public void store(Map<String, Object> arguments, String text) { arguments.put(name, text); }
}
