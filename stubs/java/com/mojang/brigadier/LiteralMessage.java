// Stand-in for Brigadier's LiteralMessage: only the members the mod and the stand-in host call.
package com.mojang.brigadier;

/** A plain-text message. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }
}
