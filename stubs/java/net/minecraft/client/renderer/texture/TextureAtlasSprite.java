// Stand-in for Minecraft's TextureAtlasSprite: one sprite of an atlas; the stand-in's atlases hold it alone (UV 0..1).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public SpriteContents contents() { return contents; }

    public Identifier atlasLocation() { return atlasLocation; }

    public float getU0() { return 0f; }

    public float getU1() { return 1f; }

    public float getV0() { return 0f; }

    public float getV1() { return 1f; }
}
