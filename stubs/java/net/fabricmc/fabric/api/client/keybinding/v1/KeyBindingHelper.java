// Stand-in for Fabric API's KeyBindingHelper: adds a mod's key mapping to the game's keys.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /** The stand-in's KeyMapping already knows every mapping by name, which is what presses go to. */
    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        return keyMapping;
    }
}
