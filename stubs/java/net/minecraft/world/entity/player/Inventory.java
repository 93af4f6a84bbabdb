// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }

    public int getMaxStackSize() { return 99; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    /**
     * Moves the stack in: first onto matching stacks with room, then into the first empty slots.
     * The argument keeps what did not fit; true when any of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        int max = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        for (ItemStack slot : items) {
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int move = Math.min(max - slot.getCount(), stack.getCount());
                if (move > 0) { slot.grow(move); stack.shrink(move); }
            }
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                ItemStack put = stack.copy();
                put.setCount(Math.min(max, stack.getCount()));
                items[i] = put;
                stack.shrink(put.getCount());
            }
        }
        return stack.getCount() < before;
    }
}
