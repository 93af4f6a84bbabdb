// Stand-in for the game's launcher: the host's part only. It creates the mod's entrypoints from
// fabric.mod.json, starts a server with one world and the web service stand-in, connects a player
// whose client runs the mod's client side, and reads typed lines (commands and host verbs).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import standin.service.PaletteService;

public final class Launcher {
    public static final String PLAYER = "Player";

    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = Minecraft.getInstance();
    public PaletteService service;
    private final PrintStream out;
    private final Map<String, ServerPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, List<String>> chat = new ConcurrentHashMap<>();

    private Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Launcher l = start(Path.of(System.getProperty("fabric.configDir", "run/config")),
                System.getProperty("standin.latest"), System.out);
        System.out.println("Ready. Type /palette help, or 'help' for the host verbs.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            try {
                l.line(line.stripLeading()); // a trailing space matters to tab
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
        }
        l.stop();
        System.exit(0);
    }

    /**
     * Starts the web service stand-in (unless zalbeno.api already points elsewhere), the mod's
     * entrypoints, the server and the player's client. latestVersion is what the service reports
     * as the newest mod version (null: the running one).
     */
    public static Launcher start(Path configDir, String latestVersion, PrintStream out) throws Exception {
        System.setProperty("fabric.configDir", configDir.toString());
        Launcher l = new Launcher(out);
        if (System.getProperty("zalbeno.api") == null) {
            String running = FabricLoader.getInstance().getModContainer("zalbeno").orElseThrow()
                    .getMetadata().getVersion().getFriendlyString();
            l.service = PaletteService.start(0, latestVersion != null ? latestVersion : running);
            System.setProperty("zalbeno.site", l.service.base());
            System.setProperty("zalbeno.api", l.service.base() + "/api");
        }
        // Each entrypoint must be a plain class name with a no-argument constructor here, whereas
        // Fabric's default language adapter also accepts Class::field and Class::method
        // references.
        for (String name : FabricLoader.getInstance().entrypoints("main")) {
            ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (String name : FabricLoader.getInstance().entrypoints("client")) {
            ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        l.server.start();
        l.client.start();
        ClientPacketListener conn = new ClientPacketListener();
        ServerPlayer player = l.join(PLAYER, conn);
        l.client.connect(conn, l.server.endFor(player), player.getInventory(), PLAYER);
        return l;
    }

    /** Joins a player; a null client is a game client without the mod. */
    private ServerPlayer join(String name, ClientEnd modClient) {
        chat.put(name, new ArrayList<>());
        ServerPlayer p = server.join(name, new ClientEnd() {
            public boolean canReceive(Identifier channel) {
                return modClient != null && modClient.canReceive(channel);
            }

            public void receive(CustomPacketPayload payload) {
                if (modClient != null) modClient.receive(payload);
            }

            public void chat(Component message) {
                String shown = show(message);
                synchronized (chat) {
                    chat.get(name).add(shown);
                }
                out.println((name.equals(PLAYER) ? "" : "[" + name + "] ") + shown);
                if (modClient != null) modClient.chat(message);
            }
        });
        players.put(name, p);
        return p;
    }

    public void stop() {
        server.stop();
        if (service != null) service.stop();
    }

    /** Every chat line a player has received so far, as printed. */
    public List<String> chat(String player) {
        synchronized (chat) {
            return new ArrayList<>(chat.getOrDefault(player, List.of()));
        }
    }

    /** One typed line: a command (starting with /) or a host verb. */
    public void line(String line) throws Exception {
        line(PLAYER, line);
    }

    private void line(String who, String line) throws Exception {
        ServerPlayer p = players.get(who);
        if (p == null) throw new IllegalArgumentException("No player " + who);
        if (line.startsWith("/")) {
            if (who.equals(PLAYER)) client.call(() -> {
                client.getConnection().sendCommand(line.substring(1));
                return null;
            });
            else server.endFor(p).command(line.substring(1));
            return;
        }
        String[] a = line.split(" ");
        switch (a[0]) {
            case "help" -> out.println(HELP);
            case "as" -> line(a[1], line.substring(a[0].length() + a[1].length() + 2));
            case "place" -> onServer(() -> {
                BlockPos from = pos(a, 2), to = a.length > 5 ? pos(a, 5) : from;
                var state = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(a[1])).defaultBlockState();
                for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
                    for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++)
                        for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
                            p.level().setBlock(new BlockPos(x, y, z), state, 3);
            });
            case "block" -> out.println(server.call(() -> BuiltInRegistries.BLOCK.getKey(
                    p.level().getBlockState(pos(a, 1)).getBlock()).getPath()));
            case "item" -> onServer(() -> p.getInventory().setItem(Integer.parseInt(a[1]), stack(a, 2)));
            case "offhand" -> onServer(() -> p.setOffhandItem(stack(a, 1)));
            case "select" -> onServer(() -> p.getInventory().setSelectedSlot(Integer.parseInt(a[1])));
            case "mode" -> onServer(() -> p.setCreative(a[1].equals("creative")));
            case "inv" -> out.println(server.call(() -> inventory(p)));
            case "attack", "use" -> out.println(server.call(() -> {
                BlockPos pos = pos(a, 1);
                InteractionResult r = a[0].equals("attack")
                        ? AttackBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, pos, Direction.UP)
                        : UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                                new BlockHitResult(pos));
                return a[0] + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + r;
            }));
            case "tp" -> onServer(() -> p.teleport(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), a.length > 4 ? Float.parseFloat(a[4]) : 0f));
            case "wait" -> Thread.sleep(50L * Integer.parseInt(a[1]));
            case "join" -> join(a[1], null);
            case "leave" -> {
                ServerPlayer gone = players.remove(a.length > 1 ? a[1] : who);
                server.call(() -> { server.leave(gone); return null; });
            }
            case "op" -> onServer(() -> server.getPlayerList().op(a[1]));
            case "open" -> out.println(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(a[1])).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            case "key" -> client.pressKey(a.length > 1 ? a[1] : "key.zalbeno.palettes");
            case "screen" -> out.println(client.call(() -> client.describeScreen(
                    a.length > 2 ? Integer.parseInt(a[1]) : -1, a.length > 2 ? Integer.parseInt(a[2]) : -1)));
            case "click" -> client.call(() -> { client.click(Integer.parseInt(a[1]), Integer.parseInt(a[2])); return null; });
            case "type" -> client.call(() -> { client.type(line.substring(5)); return null; });
            case "tab" -> out.println(server.call(() -> server.completions(p, line.substring(4).replaceFirst("^/", ""))));
            default -> out.println("Unknown verb '" + a[0] + "'. Type 'help'.");
        }
    }

    private void onServer(Runnable r) {
        server.call(() -> { r.run(); return null; });
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static ItemStack stack(String[] a, int i) {
        if (a[i].equals("air")) return ItemStack.EMPTY;
        var item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(a[i]));
        return new ItemStack(item, a.length > i + 1 ? Integer.parseInt(a[i + 1]) : 1);
    }

    private static String inventory(ServerPlayer p) {
        StringBuilder sb = new StringBuilder("hotbar:");
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (i == 9) sb.append("\ninventory:");
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) sb.append(' ').append(i).append('=').append(describe(s));
        }
        ItemStack off = p.getOffhandItem();
        sb.append("\noffhand: ").append(off.isEmpty() ? "-" : describe(off))
                .append("\nselected: ").append(p.getInventory().getSelectedSlot());
        return sb.toString();
    }

    private static String describe(ItemStack s) {
        String name = s.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME) != null
                ? "\"" + s.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME).getString() + "\"" : "";
        var box = s.get(net.minecraft.core.component.DataComponents.CONTAINER);
        return BuiltInRegistries.ITEM.getKey(s.getItem()).getPath() + "x" + s.getCount() + name
                + (box != null ? box.toString() : "");
    }

    /** A chat line as plain text, each click and hover action shown after the text it sits on. */
    public static String show(Component c) {
        StringBuilder sb = new StringBuilder();
        show(c, sb);
        return sb.toString();
    }

    private static void show(Component c, StringBuilder sb) {
        Style s = c.getStyle();
        int start = sb.length();
        sb.append(c.text());
        for (Component sib : c.getSiblings()) show(sib, sb);
        List<String> acts = new ArrayList<>();
        if (s.getClickEvent() != null) acts.add(switch (s.getClickEvent()) {
            case ClickEvent.RunCommand e -> "run " + e.command();
            case ClickEvent.SuggestCommand e -> "suggest " + e.command();
            case ClickEvent.OpenUrl e -> "open " + e.uri();
            case ClickEvent.CopyToClipboard e -> "copy " + e.value();
            default -> s.getClickEvent().toString();
        });
        if (s.getHoverEvent() instanceof HoverEvent.ShowText t)
            acts.add("hover \"" + t.value().getString().replace("\n", " / ") + "\"");
        if (!acts.isEmpty() && sb.length() > start) sb.append('{').append(String.join("; ", acts)).append('}');
    }

    private static final String HELP = """
            Commands start with / and are typed by Player, e.g. /palette help.
            Host verbs (what a player does with mouse and keys):
              place <block> <x> <y> <z> [<x2> <y2> <z2>]   place a block (or fill a box)
              block <x> <y> <z>                           show the block there
              item <slot 0-35> <item> [count]             put an item in an inventory slot (0-8: hotbar; air empties)
              offhand <item> [count]   select <0-8>   mode creative|survival   inv
              attack <x> <y> <z>   use <x> <y> <z>         left / right-click a block with the held item
              tp <x> <y> <z> [yaw]                         move (yaw 0 south, 90 west, 180 north, 270 east)
              wait <ticks>                                 let ticks pass (20 a second)
              join <name>   leave [name]   op <name>       a second player without the mod; as <name> <line>
              open <url>                                   open a link in the player's browser
              key [mapping]                                press the mod's key (opens the Palettes screen)
              screen [<mouseX> <mouseY>]   click <x> <y>   type <text>
              tab <partial command>                        tab completions
              stop                                         stop the server and quit""";
}
