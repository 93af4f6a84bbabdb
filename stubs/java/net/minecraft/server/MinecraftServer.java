// Stand-in for Minecraft's MinecraftServer: one flat overworld, the player list, the commands and a server thread ticking every 50 ms.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.ClientEnd;
import standin.HostThread;
import standin.ServerEnd;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread thread;
    private volatile boolean running;
    private volatile int tickCount;

    /** Stand-in: registers the commands, then starts the server thread. */
    public void start() {
        // The registry-access argument is null here, where Fabric passes the server's
        // CommandBuildContext, and the selection is always DEDICATED.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), null, Commands.CommandSelection.DEDICATED);
        running = true;
        thread = new Thread(this::run, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Each tick: the level, tickCount++, END_SERVER_TICK; queued tasks run between ticks. */
    private void run() {
        long next = System.nanoTime();
        while (running) {
            try {
                overworld.tick();
                // The count rises after the level has ticked here, whereas the game's tickServer
                // increments tickCount before ticking its levels, so code run during a level tick
                // sees a value one lower than in the game.
                tickCount++;
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            } catch (RuntimeException e) {
                // Unlike the game, where an exception thrown while ticking stops the server with a
                // crash report, this stub logs it and goes on ticking.
                LOGGER.error("Exception ticking the server", e);
            }
            next += 50_000_000L;
            try {
                for (long left; running && (left = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
                    if (task != null) runTask(task);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("Error executing task", e);
        }
    }

    /** Queues the task for the server thread; on that thread, or once stopped, runs it at once. */
    public void execute(Runnable task) {
        if (running && Thread.currentThread() != thread) tasks.add(task);
        else task.run();
    }

    /** Stand-in only: runs on the server thread and waits for the result. */
    public <T> T call(Supplier<T> work) {
        if (!running || Thread.currentThread() == thread) return work.get();
        return HostThread.call(tasks::add, work);
    }

    /** Stand-in only: fires SERVER_STOPPING on the server thread, then stops ticking. */
    public void stop() {
        call(() -> {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            return null;
        });
        running = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stand-in only: an offline-mode player joins at spawn; JOIN fires on the server thread. */
    public ServerPlayer join(String name, ClientEnd client) {
        return call(() -> {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ServerPlayer p = new ServerPlayer(overworld, new GameProfile(id, name), client);
            playerList.getPlayers().add(p);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(p),
                    payload -> ServerPlayNetworking.send(p, payload), this);
            return p;
        });
    }

    /** Stand-in only: the player disconnects; DISCONNECT fires, then the player is removed. */
    public void leave(ServerPlayer player) {
        call(() -> {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), this);
            playerList.getPlayers().remove(player);
            return null;
        });
    }

    /** Stand-in only: the server's end of the player's connection. */
    public ServerEnd endFor(ServerPlayer player) {
        return new ServerEnd() {
            public void command(String command) {
                execute(() -> performCommand(player, command));
            }

            public void payload(CustomPacketPayload payload) {
                CustomPacketPayload read = PayloadTypeRegistry.transfer(false, payload);
                execute(() -> ServerPlayNetworking.deliver(player, read));
            }
        };
    }

    /** Parses and runs a typed command; errors go to the player in red, as the game shows them. */
    private void performCommand(ServerPlayer player, String command) {
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = commands.getDispatcher();
        try {
            dispatcher.execute(dispatcher.parse(command, source));
        } catch (CommandSyntaxException e) {
            String msg = e.getRawMessage().getString();
            source.sendFailure(Component.literal(msg.equals("Unknown command")
                    ? "Unknown or incomplete command, see below for error" : msg));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent line = Component.literal(at > 10 ? "..." : "").setStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(0xAAAAAA)).withClickEvent(new ClickEvent.SuggestCommand("/" + command)));
                line.append(Component.literal(e.getInput().substring(Math.max(0, at - 10), at)));
                if (at < e.getInput().length()) line.append(Component.literal(e.getInput().substring(at))
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555)).withUnderlined(true)));
                line.append(Component.literal("<--[HERE]")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555)).withItalic(true)));
                source.sendFailure(line);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command")
                    .setStyle(Style.EMPTY.withHoverEvent(new HoverEvent.ShowText(Component.literal(String.valueOf(e.getMessage()))))));
        }
    }

    /** Stand-in only: the tab completions for a partly typed command (without the slash). */
    public List<String> completions(ServerPlayer player, String command) {
        return call(() -> commands.getDispatcher()
                .getCompletionSuggestions(commands.getDispatcher().parse(command, player.createCommandSourceStack()))
                .join().getList().stream().map(Suggestion::getText).toList());
    }

    /** Stand-in only: the one world. */
    public ServerLevel overworld() { return overworld; }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    /**
     * Fixed true here; the game's integrated single-player server answers false.
     */
    public boolean isDedicatedServer() { return true; }
}
