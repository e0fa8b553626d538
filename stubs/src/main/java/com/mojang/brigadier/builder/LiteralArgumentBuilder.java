package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;

/** Stand-in for Brigadier's LiteralArgumentBuilder: a node matched by one fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) { this.literal = literal; }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        String rest = reader.getRemaining();
        if (!rest.startsWith(literal) || (rest.length() > literal.length() && rest.charAt(literal.length()) != ' ')) return false;
        reader.setCursor(reader.getCursor() + literal.length());
        return true;
    }

    /**
     * Brigadier's literal node suggests itself only when it starts with the typed text, ignoring
     * case; this stub leaves that to the builder's case-sensitive prefix check.
     */
    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) { builder.suggest(literal); }
}
