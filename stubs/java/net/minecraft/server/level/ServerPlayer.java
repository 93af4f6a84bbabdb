// Stand-in for Minecraft's ServerPlayer: a connected player in the world (position, facing, inventory, hands, game mode, chat).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import standin.ClientEnd;

public class ServerPlayer extends Player {
    private final ServerLevel level;
    private final ClientEnd client;
    private volatile double x = 0.5, y = -60, z = 0.5;
    private volatile float yRot;
    private volatile GameType gameMode = GameType.SURVIVAL;

    /** Stand-in: a player at spawn (0.5, -60, 0.5) facing south; chat and payloads go to client (null: none). */
    public ServerPlayer(ServerLevel level, GameProfile profile, ClientEnd client) {
        super(profile, new Inventory());
        this.level = level;
        this.client = client;
    }

    public ServerLevel level() { return level; }

    /** Stand-in only: this player's client, or null. */
    public ClientEnd client() { return client; }

    public NameAndId nameAndId() { return new NameAndId(getUUID(), getGameProfile().name()); }

    public void sendSystemMessage(Component message) {
        if (client != null) client.chat(message);
    }

    /** Throws the stack on the ground: recorded in the level's drops. */
    public void drop(ItemStack stack, boolean throwRandomly) {
        if (!stack.isEmpty()) level.drops.add(stack.copy());
    }

    public GameType gameMode() { return gameMode; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    public boolean mayBuild() { return true; }

    /** Spawn protection is off, so every position may be changed. */
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return true; }

    /** Facing from yaw: 0 south, 90 west, 180 north, 270 east. */
    public Direction getDirection() {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public Vec3 getEyePosition() { return new Vec3(x, y + 1.62, z); }

    public BlockPos blockPosition() { return BlockPos.containing(new Vec3(x, y, z)); }

    /** Stand-in only: moves the player. */
    public void teleport(double x, double y, double z, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yaw;
    }

    /** Stand-in only: switches between creative and survival. */
    public void setCreative(boolean creative) { gameMode = creative ? GameType.CREATIVE : GameType.SURVIVAL; }

    /** Stand-in only: puts a stack in the off hand. */
    public void setOffhandItem(ItemStack stack) { offhand = stack; }
}
