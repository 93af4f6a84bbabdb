// Stand-in for Minecraft's ServerLevel: one flat overworld (bedrock -64, dirt -63..-62, grass -61), placed blocks, falling blocks, particles.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, Integer> fallsDue = new ConcurrentHashMap<>();
    private final Deque<String> particles = new ArrayDeque<>();
    final List<ItemStack> drops = new CopyOnWriteArrayList<>();
    private int time;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public ResourceKey<Level> dimension() { return OVERWORLD; }

    @Override
    public boolean isClientSide() { return false; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < -64 || pos.getY() > 319; }

    /** Chunks within 16 of chunk 0,0 are loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) { return Math.abs(chunkX) <= 16 && Math.abs(chunkZ) <= 16; }

    private static BlockState terrain(int y) {
        String id = y == -64 ? "bedrock" : y == -63 || y == -62 ? "dirt" : y == -61 ? "grass_block" : "air";
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pos);
        return s != null ? s : terrain(pos.getY());
    }

    /**
     * Sets a block; false outside the build height or when nothing changes. Falling blocks fall two
     * ticks later when the block below is free. With flag 1 the block above reacts: a falling block
     * checks again, a `support` block that lost its support breaks.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || getBlockState(pos) == state) return false;
        BlockPos p = pos.immutable();
        if (state == terrain(p.getY())) blocks.remove(p);
        else blocks.put(p, state);
        if (state.getBlock() instanceof FallingBlock) fallsDue.put(p, time + 2);
        if ((flags & 1) != 0) {
            BlockPos up = p.above(1);
            BlockState above = getBlockState(up);
            if (above.getBlock() instanceof FallingBlock) fallsDue.put(up, time + 2);
            else if (!above.canSurvive(this, up)) setBlock(up, Blocks.AIR.defaultBlockState(), 3);
        }
        return true;
    }

    /** A marker for blocks flagged `entity`, else null. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockState(pos).hasBlockEntity() ? new BlockEntity() : null;
    }

    public int sendParticles(DustParticleOptions options, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        synchronized (particles) {
            particles.add(String.format("dust %06X %.1f at %.2f %.2f %.2f", options.color(), options.scale(), x, y, z));
            if (particles.size() > 10000) particles.removeFirst();
        }
        return server.getPlayerList().getPlayers().size();
    }

    /** Stand-in only: the particles sent so far (the latest 10000). */
    public List<String> particles() {
        synchronized (particles) {
            return new ArrayList<>(particles);
        }
    }

    /** Stand-in only: the item stacks players dropped. */
    public List<ItemStack> drops() { return new ArrayList<>(drops); }

    /** One game tick: due falling blocks drop to the first block that is not free. */
    public void tick() {
        time++;
        fallsDue.forEach((p, due) -> {
            if (due > time) return;
            fallsDue.remove(p);
            BlockState s = getBlockState(p);
            BlockPos to = p;
            while (s.getBlock() instanceof FallingBlock && !isOutsideBuildHeight(to.below())
                    && FallingBlock.isFree(getBlockState(to.below()))) to = to.below();
            if (to.equals(p)) return;
            setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            setBlock(to, s, 3);
        });
    }
}
