// Stand-in for Minecraft's Blocks: the blocks the mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = get("air");
    public static final Block BARRIER = get("barrier");
    public static final Block END_STONE = get("end_stone");
    public static final Block GRASS_BLOCK = get("grass_block");
    public static final Block SAND = get("sand");
    public static final Block SOUL_SAND = get("soul_sand");

    private Blocks() {}

    /**
     * Throws when a non-air id resolves to air; Minecraft's Blocks registers each block.
     */
    private static Block get(String id) {
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id));
        if (!id.equals("air") && BuiltInRegistries.BLOCK.getKey(b).getPath().equals("air"))
            throw new IllegalStateException("blocks.tsv lacks " + id);
        return b;
    }
}
