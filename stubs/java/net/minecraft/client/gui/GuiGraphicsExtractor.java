// Stand-in for Minecraft's GuiGraphicsExtractor: records what one frame draws, printable with toString().
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    /** The stand-in ships no vanilla atlas: every atlas lookup finds only the missing-texture sprite. */
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    /** kind: w = widget header, f = fill or outline, b = blit, t = text. */
    private record Op(char kind, String line, String brief) {}

    private final List<Op> ops = new ArrayList<>();
    private String tooltip;

    /** Stub-only: the ops that follow belong to this widget (its describing line). */
    public void startWidget(String line) {
        ops.add(new Op('w', line, null));
    }

    public void text(Font font, String text, int x, int y, int color) {
        ops.add(new Op('t', "text " + x + "," + y + " \"" + text + "\" " + hex(color), null));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        ops.add(new Op('f', "fill " + x0 + "," + y0 + "-" + x1 + "," + y1 + " " + hex(color), hex(color)));
    }

    public void outline(int x, int y, int width, int height, int color) {
        ops.add(new Op('f', "outline " + x + "," + y + "-" + (x + width) + "," + (y + height) + " " + hex(color),
                "outline " + hex(color)));
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        // A texture nobody registered would draw as the missing texture in the game.
        String id = texture + (texture.equals(TextureAtlas.LOCATION_BLOCKS)
                || Minecraft.getInstance().getTextureManager().getTexture(texture) != null ? "" : " (unregistered)");
        ops.add(new Op('b', "blit " + id + " " + x0 + "," + y0 + "-" + x1 + "," + y1
                + " uv " + u0 + "-" + u1 + "," + v0 + "-" + v1, id));
    }

    public TextureAtlasSprite getSprite(SpriteId id) {
        return new TextureAtlasSprite(id.atlasLocation(), new SpriteContents(MISSING));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = "tooltip " + x + "," + y + " \"" + text.getString() + "\"";
    }

    /**
     * One line per widget, its own ops indented under it; a widget's fills (and its blits) are
     * collapsed into one line at the first of them when there are several. The tooltip comes last.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        int start = 0;
        while (start < ops.size()) {
            int end = start + 1;
            while (end < ops.size() && ops.get(end).kind() != 'w') end++;
            List<Op> section = ops.subList(start, end);
            Map<Character, List<Op>> grouped = new LinkedHashMap<>();
            for (Op op : section) if (op.kind() == 'f' || op.kind() == 'b') grouped.computeIfAbsent(op.kind(), k -> new ArrayList<>()).add(op);
            for (Op op : section) {
                if (op.kind() == 'w') { out.append("  ").append(op.line()).append('\n'); continue; }
                List<Op> group = grouped.get(op.kind());
                if (group == null) { out.append("    ").append(op.line()).append('\n'); continue; }
                if (group.get(0) != op) continue;
                if (group.size() == 1) { out.append("    ").append(op.line()).append('\n'); continue; }
                out.append("    ").append(op.kind() == 'f' ? "fills " : "blits ").append(group.size()).append(':');
                for (Op g : group) out.append(' ').append(g.brief());
                out.append('\n');
            }
            start = end;
        }
        if (tooltip != null) out.append("  ").append(tooltip).append('\n');
        return out.toString();
    }

    private static String hex(int color) {
        return (color >>> 24) == 0xFF ? String.format("#%06X", color & 0xFFFFFF) : String.format("#%08X", color);
    }
}
