// Stand-in for Minecraft's Player: what the Fabric callbacks hand over (ServerPlayer is the real thing).
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    private final GameProfile profile;
    private final Inventory inventory;
    protected ItemStack offhand = ItemStack.EMPTY;

    protected Player(GameProfile profile, Inventory inventory) {
        this.profile = profile;
        this.inventory = inventory;
    }

    public GameProfile getGameProfile() { return profile; }

    public UUID getUUID() { return profile.id(); }

    public Inventory getInventory() { return inventory; }

    /** The stack in the selected hotbar slot. */
    public ItemStack getMainHandItem() { return inventory.getItem(inventory.getSelectedSlot()); }

    public ItemStack getOffhandItem() { return offhand; }
}
