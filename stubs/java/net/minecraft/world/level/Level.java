// Stand-in for Minecraft's Level: the base of ServerLevel, as the Fabric callbacks and block checks see it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public abstract boolean isClientSide();

    public abstract BlockState getBlockState(BlockPos pos);
}
