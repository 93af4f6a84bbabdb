// Stand-in for Minecraft's FallingBlock: blocks flagged `falling` (sand, gravel, concrete powder...).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(Set<String> flags) {
        super(flags);
    }

    /** Whether a falling block drops through this state: air and replaceable blocks (liquids, fire, grass). */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }
}
