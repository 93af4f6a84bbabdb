// Stand-in for Minecraft's Item: an item type (block items from stubs/blocks.tsv, plus the few the mod names).
package net.minecraft.world.item;

public class Item {
    final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }
}
