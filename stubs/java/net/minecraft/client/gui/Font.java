// Stand-in for Minecraft's Font: a fixed-width font, every character 6 px wide.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int CHAR_W = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_W;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest prefix of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_W));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }
}
