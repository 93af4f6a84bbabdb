// Stand-in for Brigadier's SuggestionsBuilder: only the members the mod and the stand-in host call.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.Message;

/** Collects completions for the word starting at {@code start} in {@code input}. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }

    public int getStart() { return start; }

    /** The text typed so far for this argument. */
    public String getRemaining() { return input.substring(start); }

    /** Adds {@code text}, unless it is exactly what is already typed. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(text));
        return this;
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        return suggest(text);
    }

    public SuggestionsBuilder suggest(int value, Message tooltip) {
        result.add(new Suggestion(String.valueOf(value)));
        return this;
    }

    public Suggestions build() { return new Suggestions(result); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
