// Stand-in for Minecraft's client (the Minecraft singleton): the client thread, the open screen, the connection and the player.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.HostThread;
import standin.ServerEnd;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final Minecraft INSTANCE = new Minecraft();
    /** The window the stand-in lays screens out in. */
    private static final int WIDTH = 854, HEIGHT = 480;

    public volatile Screen screen;
    public volatile LocalPlayer player;
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<Component> chat = new CopyOnWriteArrayList<>();
    private volatile ClientPacketListener connection;
    private volatile Thread thread;

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Stub-only: starts the client thread, which runs queued tasks and ends a tick every 50 ms. */
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "Render thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long next = System.nanoTime();
        try {
            while (true) {
                next += 50_000_000L;
                runGuarded(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this));
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) runGuarded(task);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void runGuarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("Client task failed", e);
        }
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stub-only: runs on the client thread and waits (inline when already there or not started). */
    public <T> T call(Supplier<T> task) {
        if (thread == null || Thread.currentThread() == thread) return task.get();
        return HostThread.call(this::execute, task);
    }

    /** Replaces the open screen (null closes it); the new one is laid out for the window. */
    public void setScreenAndShow(Screen next) {
        screen = next;
        if (next != null) next.init(WIDTH, HEIGHT);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Stub-only: joins the server through conn; JOIN fires on the client thread. */
    public void connect(ClientPacketListener conn, ServerEnd server, Inventory inventory, String name) {
        conn.bind(server);
        connection = conn;
        player = new LocalPlayer(inventory);
        execute(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(conn, ClientPlayNetworking::send, this));
    }

    /** Stub-only: every chat line this client received (live list). */
    public List<Component> chatLog() {
        return chat;
    }

    /** Stub-only: one frame of the open screen at that mouse position, as text. */
    public String describeScreen(int mouseX, int mouseY) {
        return call(() -> {
            Screen s = screen;
            if (s == null) return "(no screen)";
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            s.render(g, mouseX, mouseY, 0f);
            return s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"\n" + g;
        });
    }

    /** Stub-only: the mouse moves to (x, y) for a frame, then the left button clicks there. */
    public void click(int x, int y) {
        call(() -> {
            Screen s = screen;
            if (s != null) {
                s.render(new GuiGraphicsExtractor(), x, y, 0f);
                s.mouseClicked(new MouseButtonEvent(x, y, 0), false);
            }
            return null;
        });
    }

    /** Stub-only: types text into the focused widget ('\b' is Backspace). */
    public void type(String text) {
        call(() -> {
            Screen s = screen;
            if (s != null) for (char c : text.toCharArray()) s.charTyped(c);
            return null;
        });
    }

    /** Stub-only: a press of that key; as in the game, only reaches key mappings while no screen is open. */
    public void pressKey(String keyMappingName) {
        KeyMapping key = KeyMapping.byName(keyMappingName);
        if (key == null) throw new IllegalArgumentException("No key mapping " + keyMappingName);
        execute(() -> {
            if (screen == null) key.click();
        });
    }
}
