// Stand-in for Brigadier's Message: only the members the mod and the stand-in host call.
package com.mojang.brigadier;

/** A text shown to the player, e.g. an error or a suggestion's tooltip. */
public interface Message {
    String getString();
}
