// Stand-in for Minecraft's TextureManager: the textures registered by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    /** A texture registered again under the same id replaces (and frees) the old one. */
    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
