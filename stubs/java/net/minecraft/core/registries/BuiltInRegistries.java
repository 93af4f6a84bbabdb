// Stand-in for Minecraft's BuiltInRegistries: blocks and items from stubs/blocks.tsv, plus air, barrier, brush and written book.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import standin.BlockData;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK;
    public static final Registry<Item> ITEM;

    static {
        Map<Identifier, Block> blocks = new LinkedHashMap<>();
        Map<Identifier, Item> items = new LinkedHashMap<>();
        Block air = new Block(Set.of("air", "replaceable"));
        blocks.put(Identifier.withDefaultNamespace("air"), air);
        items.put(Identifier.withDefaultNamespace("air"), new Item(64));
        blocks.put(Identifier.withDefaultNamespace("barrier"), new Block(Set.of()));
        items.put(Identifier.withDefaultNamespace("barrier"), new Item(64));
        items.put(Identifier.withDefaultNamespace("brush"), new Item(1));
        // Stack size 1 here; the game's written book stacks to 16.
        items.put(Identifier.withDefaultNamespace("written_book"), new Item(1));
        for (BlockData.Row row : BlockData.rows()) {
            Identifier id = Identifier.withDefaultNamespace(row.id());
            blocks.put(id, row.flags().contains("falling") ? new FallingBlock(row.flags()) : new Block(row.flags()));
            // Block items stack to 64 here unless the id ends in shulker_box, while in the game
            // beds stack to 1 and signs to 16.
            if (!row.flags().contains("noitem")) items.put(id, new Item(row.id().endsWith("shulker_box") ? 1 : 64));
        }
        BLOCK = new Registry<>(blocks, air);
        ITEM = new Registry<>(items, items.get(Identifier.withDefaultNamespace("air")));
    }

    private BuiltInRegistries() {}
}
