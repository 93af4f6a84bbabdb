// Stand-in for Minecraft's Items: the items the mod names (all others through BuiltInRegistries.ITEM).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item BRUSH = get("brush");
    public static final Item WRITTEN_BOOK = get("written_book");
    public static final Item SHULKER_BOX = get("shulker_box");

    private Items() {}

    /**
     * Throws when a non-air id resolves to air; Minecraft registers its items.
     */
    private static Item get(String id) {
        Item i = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
        if (!id.equals("air") && BuiltInRegistries.ITEM.getKey(i).getPath().equals("air"))
            throw new IllegalStateException("blocks.tsv lacks " + id);
        return i;
    }
}
