/* Stand-in for Brigadier's LiteralArgumentBuilder: matches one word exactly. */
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public int match(String input, int pos) {
        int end = wordEnd(input, pos);
        return input.substring(pos, end).equals(literal) ? end : -1;
    }
}
