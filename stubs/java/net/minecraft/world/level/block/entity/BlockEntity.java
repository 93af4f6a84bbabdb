// Stand-in for Minecraft's BlockEntity: only whether a position has one (chests, signs, ...).
package net.minecraft.world.level.block.entity;

public class BlockEntity {}
