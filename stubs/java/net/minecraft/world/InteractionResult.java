// Stand-in for Minecraft's InteractionResult: only the results the mod returns.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }
