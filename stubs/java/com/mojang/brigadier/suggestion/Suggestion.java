// Stand-in for Brigadier's Suggestion: only the members the mod and the stand-in host call.
package com.mojang.brigadier.suggestion;

/** One completion: the text replacing the word being typed. */
public class Suggestion {
    private final String text;

    Suggestion(String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
