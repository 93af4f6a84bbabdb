// Stand-in for Minecraft's BlockState: a block's (single, default) state and the checks the mod makes on it.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;
    private final Set<String> flags;

    public BlockState(Block block, Set<String> flags) {
        this.block = block;
        this.flags = flags;
    }

    public Block getBlock() { return block; }

    public boolean isAir() { return flags.contains("air"); }

    /** Placing a block here overwrites this one (air, short grass, snow, water...). */
    public boolean canBeReplaced() { return flags.contains("replaceable"); }

    public boolean hasBlockEntity() { return flags.contains("entity"); }

    /** A `support` block (torch, flower, carpet...) needs a solid block right below it. */
    public boolean canSurvive(Level level, BlockPos pos) {
        if (!flags.contains("support")) return true;
        BlockState below = level.getBlockState(pos.below());
        return !below.isAir() && !below.canBeReplaced() && !below.flags.contains("support");
    }
}
