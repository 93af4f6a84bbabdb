package com.zalbeno;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Texture name -> glyph in the mod's block font ({@code assets/zalbeno/font/blocks.json}).
 * The map is read from that font once, so the two never disagree.
 */
public final class BlockGlyphs {

    private BlockGlyphs() {}

    private static final String FONT = "/assets/zalbeno/font/blocks.json";
    private static final String PREFIX = "minecraft:block/";

    /** Loaded on first use (holder idiom). */
    private static final class Holder {
        static final Map<String, Character> GLYPHS = load();
    }

    /** The glyph drawing {@code texture} (a name under block/), or null when the font has none. */
    public static Character forTexture(String texture) {
        return texture == null ? null : Holder.GLYPHS.get(texture);
    }

    private static Map<String, Character> load() {
        Map<String, Character> out = new HashMap<>();
        try (InputStream in = BlockGlyphs.class.getResourceAsStream(FONT)) {
            if (in == null) return out;
            JsonObject font = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : font.getAsJsonArray("providers")) {
                JsonObject p = e.getAsJsonObject();
                String file = p.get("file").getAsString();
                String chars = p.getAsJsonArray("chars").get(0).getAsString();
                if (!file.startsWith(PREFIX) || !file.endsWith(".png") || chars.isEmpty()) continue;
                out.put(file.substring(PREFIX.length(), file.length() - 4), chars.charAt(0));
            }
        } catch (Exception e) {
            // A broken font only costs the glyphs: swatches fall back to coloured squares.
            return new HashMap<>();
        }
        return out;
    }
}
