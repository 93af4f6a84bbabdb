package com.zalbeno;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Vanilla id -> live {@link Item} resolution for hotbar placement. */
public final class BlockItems {

    private BlockItems() {}

    /** Item registered under the vanilla id, or null when unknown in this version. */
    public static Item toItem(String blockId) {
        // The id goes under the minecraft namespace, so blockId is a bare path.
        Identifier key = Identifier.withDefaultNamespace(blockId);
        Item item = BuiltInRegistries.ITEM.getValue(key);
        // AIR counts as not found, so an id this version lacks yields null rather than an empty
        // item.
        return (item != null && item != Items.AIR) ? item : null;
    }

    /** Live block behind a vanilla id, or null. */
    public static Block toBlock(String blockId) {
        Identifier key = Identifier.withDefaultNamespace(blockId);
        Block block = BuiltInRegistries.BLOCK.getValue(key);
        // Same rule as toItem: AIR means no such block.
        return (block != null && block != Blocks.AIR) ? block : null;
    }

    /** Vanilla id behind a live item, or null (non-vanilla items/AIR). */
    public static String toBlockId(Item item) {
        if (item == null || item == Items.AIR) return null;
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        // Only minecraft-namespace items map back, and only the path, so this inverts toItem.
        return (key != null && key.getNamespace().equals("minecraft")) ? key.getPath() : null;
    }
}
