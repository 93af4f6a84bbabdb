// Stand-in for Minecraft's InventoryMenu: the player's inventory screen handler.
package net.minecraft.world.inventory;

public class InventoryMenu {
    /** Sends slot changes to the client; a no-op here, as the client shares the Inventory object. */
    public void broadcastChanges() {}
}
