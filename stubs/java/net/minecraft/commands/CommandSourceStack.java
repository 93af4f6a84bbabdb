// Stand-in for Minecraft's CommandSourceStack: who runs a command (here always a player) and where its feedback goes.
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public MinecraftServer getServer() { return player.level().getServer(); }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        player.sendSystemMessage(message.get());
    }

    /** The message in red (0xFF5555), as the game shows a command failure. */
    public void sendFailure(Component message) {
        player.sendSystemMessage(Component.literal("").append(message)
                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555))));
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return getServer().getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().name()).toList();
    }
}
