// Stand-in for Minecraft's Style: colour, underline, italic, click/hover events, font and shadow of chat text.
package net.minecraft.network.chat;

/** Unset (null) fields inherit from the parent component, as in the game. */
public record Style(TextColor color, Boolean underlined, Boolean italic, ClickEvent clickEvent,
                    HoverEvent hoverEvent, FontDescription font, Integer shadowColor) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    /**
     * Each with method in this stub always builds a new Style, while the game returns the same
     * Style when the value does not change.
     */
    public Style withColor(TextColor c) { return new Style(c, underlined, italic, clickEvent, hoverEvent, font, shadowColor); }
    public Style withUnderlined(Boolean u) { return new Style(color, u, italic, clickEvent, hoverEvent, font, shadowColor); }
    public Style withItalic(Boolean i) { return new Style(color, underlined, i, clickEvent, hoverEvent, font, shadowColor); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, italic, e, hoverEvent, font, shadowColor); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, underlined, italic, clickEvent, e, font, shadowColor); }
    public Style withFont(FontDescription f) { return new Style(color, underlined, italic, clickEvent, hoverEvent, f, shadowColor); }
    public Style withShadowColor(int argb) { return new Style(color, underlined, italic, clickEvent, hoverEvent, font, argb); }

    public TextColor getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public FontDescription getFont() { return font != null ? font : FontDescription.DEFAULT; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
}
