// Stand-in for Minecraft's Block: one block type with its flags from stubs/blocks.tsv.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    /** flags: air, falling, support, replaceable, noitem, entity. */
    public Block(Set<String> flags) {
        defaultState = new BlockState(this, flags);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
