/*
 * Registers and runs the in-game palette commands: a Brigadier tree under one root, also reached
 * through a short root and alias literals that redirect into shared subtrees. Most handlers first
 * check for a player source, and many apply a per-player cooldown. They then run API calls inside
 * Async.io and report back through sendTo, which queues chat on the server thread after looking
 * the player up again. Hotbar loads snapshot the previous hotbar and any displaced stacks so undo
 * can reverse the latest one. In-world previews record each changed block, and a
 * generation-checked TTL task, clear or player cleanup restores them.
 */
package com.zalbeno;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.zalbeno.ZalbenoApi.Analysis;
import com.zalbeno.ZalbenoApi.AnalyzedBlock;
import com.zalbeno.ZalbenoApi.DeviceStart;
import com.zalbeno.ZalbenoApi.Finding;
import com.zalbeno.ZalbenoApi.LikeResult;
import com.zalbeno.ZalbenoApi.PaletteSummary;
import com.zalbeno.ZalbenoApi.PublishResult;
import com.zalbeno.ZalbenoApi.RateLimited;
import com.zalbeno.ZalbenoApi.SearchResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything here is static, so the maps below hold process-wide state keyed by player UUID rather
 * than per-instance state.
 */
public final class PaletteCommands {
    private PaletteCommands() {}

    /** Players with a publish currently in flight (one at a time each). */
    private static final Set<UUID> publishing = ConcurrentHashMap.newKeySet();

    // ---- in-world previews (auto-clearing) ----------------------------------

    private record PreviewBlock(BlockPos pos, BlockState prev, BlockState placed) {}

    /** One active preview. {@code gen} lets a late TTL task see that a newer preview replaced this one. */
    private record Preview(ServerLevel level, List<PreviewBlock> placed,
                           long gen, ScheduledFuture<?> ttl) {}

    /**
     * Generation counter for previews. Each stored preview gets the next value, and its TTL task
     * captures that value. restorePreview compares the two, so a task left over from a replaced
     * preview finds a different generation and leaves the newer preview in place.
     */
    private static final AtomicLong PREVIEW_SEQ = new AtomicLong();
    /**
     * At most one active preview per player. placePreview restores any earlier preview before
     * storing a new one, and restorePreview removes the entry only if it still holds the same
     * Preview object.
     */
    private static final Map<UUID, Preview> previews = new ConcurrentHashMap<>();

    // ---- undoable hotbar loads ----------------------------------------------

    /** Snapshot for {@code /palette undo}: the hotbar before the last load, plus
     *  copies of any stacks that were moved out of the hotbar into the inventory. */
    private record HotbarUndo(List<ItemStack> before, List<ItemStack> rescued) {}

    /**
     * Only the latest hotbar-touching load per player can be undone. A new load that changes the
     * hotbar overwrites the entry. undo removes the entry before restoring, so a second undo in a
     * row reports there is nothing to undo.
     */
    private static final Map<UUID, HotbarUndo> hotbarUndo = new ConcurrentHashMap<>();

    /** Per-player next-allowed time per action, in epoch millis. */
    private static final Map<UUID, Map<String, Long>> cooldownUntil = new ConcurrentHashMap<>();

    /** Drop per-player state and restore the player's preview. */
    public static void forgetPlayer(UUID uuid) {
        // Clearing the publish marker, cooldown stamps and undo snapshot means the UUID starts
        // with none of them the next time it runs a command.
        publishing.remove(uuid);
        cooldownUntil.remove(uuid);
        hotbarUndo.remove(uuid);
        // Passing -1 skips the generation check in restorePreview, so whatever preview this player
        // has is restored and its TTL task cancelled.
        restorePreview(uuid, -1);
    }

    /** Restore the world from every active preview, so a preview never becomes permanent. */
    public static void restoreAllPreviews() {
        // The key set is copied first because each restorePreview call removes entries from the
        // same map being walked.
        for (UUID uuid : new ArrayList<>(previews.keySet())) {
            restorePreview(uuid, -1);
        }
    }

    /** {@code /palette build} needs op by default; servers can open it up. */
    private static boolean canBuild(CommandSourceStack src) {
        // A command disabled in config fails here before any permission check, so not even an op
        // can see or run it.
        if (!ModConfig.get().commandEnabled("build")) return false;
        // The required level is 2 (op) when buildRequiresOp is set, otherwise 0; that level is
        // handed to Perms.check together with the node name "build".
        return Perms.check(src, "build", ModConfig.get().buildRequiresOp ? 2 : 0);
    }

    /** Node access: the command must be enabled in config and permitted. */
    private static boolean canRun(CommandSourceStack src, String name) {
        if (!ModConfig.get().commandEnabled(name)) return false;
        // Passes level 0 as the default requirement, unlike canBuild, which can raise it to op.
        return Perms.check(src, name, 0);
    }

    /**
     * Rate-limit check. Returns 0 when the player may proceed (and stamps the
     * cooldown), otherwise the whole seconds they must still wait.
     */
    private static long onCooldown(UUID uuid, String action) {
        // A configured cooldown of zero or less turns the limit off for this action and records no
        // timestamp.
        int secs = ModConfig.get().cooldown(action);
        if (secs <= 0) return 0;
        // The per-player map is created on first use; both levels are concurrent maps, matching
        // the other shared state in this class.
        Map<String, Long> forPlayer = cooldownUntil.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Long until = forPlayer.get(action);
        // Rounds up so a blocked player is never told to wait 0 seconds. For example, 1200 ms left
        // gives (1200 + 999) / 1000 = 2 seconds, and exactly 1000 ms left gives 1 second.
        if (until != null && now < until) return (until - now + 999) / 1000; // ceil to whole seconds
        // The stamp is only written when the action is allowed, so repeated blocked attempts do
        // not push the wait further out. The window starts at this call, not when the async work
        // finishes.
        forPlayer.put(action, now + secs * 1000L);
        return 0;
    }

    /** Tab-completes palette ids from the player's own cached palettes. */
    private static final SuggestionProvider<CommandSourceStack> MY_PALETTE_SUGGESTIONS =
        (ctx, builder) -> {
            // Console and command-block sources have no player, so they get an empty suggestion
            // list rather than an error.
            ServerPlayer p = ctx.getSource().getPlayer();
            if (p != null) {
                UUID uuid = p.getUUID();
                // Asks the palette cache to refresh with the stored token before reading it;
                // unlinked players pass whatever TokenStore returns for them.
                MyPalettesStore.maybeRefresh(uuid, TokenStore.get(uuid));
                String remaining = builder.getRemaining();
                for (PaletteSummary pal : MyPalettesStore.get(uuid)) {
                    // Ids are matched as decimal text prefixes. Typing "12" offers 12, 120 and
                    // 1234 but not 312. Empty input offers every cached palette, with its title as
                    // the tooltip.
                    if (!remaining.isEmpty()
                            && !String.valueOf(pal.shortId()).startsWith(remaining)) continue;
                    builder.suggest(pal.shortId(), new LiteralMessage(pal.title()));
                }
            }
            // buildFuture completes with whatever was suggested above, including nothing for
            // non-players.
            return builder.buildFuture();
        };

    /** Tab-completes palette tags, keeping any comma-separated list intact. */
    private static final SuggestionProvider<CommandSourceStack> TAG_SUGGESTIONS =
        (ctx, builder) -> {
            // Lower-casing the typed text lets "Red" complete to the lower-case tags.
            String remaining = builder.getRemaining().toLowerCase();
            // The cut is the later of the last comma and the last space, so only the tag being
            // typed is completed. For "red, bl" the comma is at 3 and the space at 4, so cut is 4,
            // prefix is "red, " and partial is "bl".
            int cut = Math.max(remaining.lastIndexOf(','), remaining.lastIndexOf(' '));
            // With no separator, cut is -1, so prefix is empty and partial is the whole input.
            String prefix = remaining.substring(0, cut + 1);
            String partial = remaining.substring(cut + 1);
            for (String tag : TagStore.get()) {
                // Each suggestion repeats the earlier part of the list, so accepting "red, blue"
                // replaces the whole argument without losing "red".
                if (tag.startsWith(partial)) builder.suggest(prefix + tag);
            }
            return builder.buildFuture();
        };

    /** Colour names offered for {@code /palette generate}. */
    private static final String[] COLOR_NAMES = {
        "red", "orange", "yellow", "gold", "lime", "green", "teal", "cyan",
        "light_blue", "blue", "purple", "magenta", "pink", "brown", "tan",
        "white", "gray", "light_gray", "black",
    };

    /**
     * Completes the single-word colour argument of generate and the top-level generate alias.
     */
    private static final SuggestionProvider<CommandSourceStack> COLOR_SUGGESTIONS =
        (ctx, builder) -> {
            // Matching is a case-insensitive prefix test, so an empty argument offers all nineteen
            // names.
            String r = builder.getRemaining().toLowerCase();
            for (String c : COLOR_NAMES) if (c.startsWith(r)) builder.suggest(c);
            return builder.buildFuture();
        };

    /**
     * These are display spellings only; resolveSort turns them and their aliases into the values
     * the search call accepts.
     */
    private static final String[] SORT_NAMES = {"top", "new", "old", "random"};

    private static final SuggestionProvider<CommandSourceStack> SORT_SUGGESTIONS =
        (ctx, builder) -> {
            // Same prefix rule as the colour suggestions: an empty argument lists all four sorts.
            String r = builder.getRemaining().toLowerCase();
            for (String s : SORT_NAMES) if (s.startsWith(r)) builder.suggest(s);
            return builder.buildFuture();
        };

    /** Map any browse-sort spelling to the value the search API accepts. */
    private static String resolveSort(String token) {
        // A null token becomes the empty string, which falls to the default like any unknown word,
        // including "new", and maps to "newest". "top" and "popular" map to "popular".
        return switch (token == null ? "" : token.toLowerCase()) {
            case "top", "popular"      -> "popular";
            case "old", "oldest"       -> "oldest";
            case "random", "rand"      -> "random";
            default                    -> "newest";
        };
    }

    /** Gradient end-caps: hand/offhand plus the block currently held in each hand. */
    private static final SuggestionProvider<CommandSourceStack> GRADIENT_END_SUGGESTIONS =
        (ctx, builder) -> {
            String r = builder.getRemaining().toLowerCase();
            // The two keywords are offered when they start with what was typed, so an empty
            // argument offers both.
            if ("hand".startsWith(r)) builder.suggest("hand");
            if ("offhand".startsWith(r)) builder.suggest("offhand");
            // Only a player source has hands to inspect; for other sources just the two keywords
            // are offered.
            ServerPlayer p = ctx.getSource().getPlayer();
            if (p != null) {
                // Held items that give no block id are skipped by the null checks, so a sword in
                // hand adds nothing.
                String held = BlockItems.toBlockId(p.getMainHandItem().getItem());
                if (held != null && held.startsWith(r)) builder.suggest(held);
                // The off-hand block is offered separately from the main-hand one; when both hands
                // hold the same block it is suggested twice.
                String off = BlockItems.toBlockId(p.getOffhandItem().getItem());
                if (off != null && off.startsWith(r)) builder.suggest(off);
            }
            return builder.buildFuture();
        };

    /**
     * Hooks the registration event. The tree itself is built by the overload below each time the
     * event fires with a dispatcher.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    /**
     * Subtrees that aliases reuse (generate, analyze) are built into nodes first, because
     * redirects and getCommand need a built node to point at.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The generate subtree is shared by /palette generate, roll and random.
        LiteralCommandNode<CommandSourceStack> generateNode = literal("generate")
            .requires(src -> canRun(src, "generate"))
            .executes(ctx -> generate(ctx.getSource(), null))
            .then(literal("hand")
                .executes(ctx -> generateFromHeld(ctx.getSource())))
            .then(argument("color", StringArgumentType.word())
                .suggests(COLOR_SUGGESTIONS)
                .executes(ctx -> generate(ctx.getSource(), StringArgumentType.getString(ctx, "color"))))
            .build();

        // The analyse subtree is shared by /palette analyze and /palette analyse.
        LiteralCommandNode<CommandSourceStack> analyzeNode = literal("analyze")
            .requires(src -> canRun(src, "analyze"))
            .executes(ctx -> analyze(ctx.getSource(), null))
            .then(argument("id", StringArgumentType.word())
                .suggests(MY_PALETTE_SUGGESTIONS)
                .executes(ctx -> analyze(ctx.getSource(), StringArgumentType.getString(ctx, "id"))))
            .build();

        // dispatcher.register returns the root node. The roll, random and analyse literals are
        // attached to it, and the short root redirects into it. Each requires predicate re-reads
        // the config whenever it is evaluated.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
            literal("zalbeno")
                // Bare /palette shows help.
                .executes(ctx -> help(ctx.getSource()))
                .then(literal("help").executes(ctx -> help(ctx.getSource())))
                .then(literal("support").executes(ctx -> support(ctx.getSource())))
                .then(literal("link").executes(ctx -> link(ctx.getSource())))
                .then(literal("search")
                    .requires(src -> canRun(src, "search"))
                    .then(argument("query", StringArgumentType.greedyString())
                        .executes(ctx -> search(ctx.getSource(), StringArgumentType.getString(ctx, "query"), 1))))
                .then(literal("searchp")   // paginated continuation of /palette search
                    .requires(src -> canRun(src, "search"))
                    .then(argument("page", IntegerArgumentType.integer(1))
                        .then(argument("query", StringArgumentType.greedyString())
                            .executes(ctx -> search(ctx.getSource(),
                                StringArgumentType.getString(ctx, "query"),
                                IntegerArgumentType.getInteger(ctx, "page"))))))
                .then(literal("get")
                    .requires(src -> canRun(src, "get"))
                    .then(argument("id", StringArgumentType.word())
                        .executes(ctx -> get(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(literal("info")
                    .requires(src -> canRun(src, "info"))
                    .then(argument("id", StringArgumentType.word())
                        .executes(ctx -> info(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(literal("undo")
                    .requires(src -> canRun(src, "get"))        // undoing a load needs the same permission
                    .executes(ctx -> undo(ctx.getSource())))
                .then(literal("liked")
                    .requires(src -> canRun(src, "mine"))
                    .executes(ctx -> liked(ctx.getSource())))
                .then(literal("stats")
                    .requires(src -> canRun(src, "stats"))
                    .executes(ctx -> stats(ctx.getSource())))
                .then(literal("tags")
                    .requires(src -> canRun(src, "search"))     // gated like search
                    .executes(ctx -> tags(ctx.getSource())))
                .then(literal("book")
                    .requires(src -> canRun(src, "book"))
                    .then(argument("id", StringArgumentType.word())
                        .executes(ctx -> book(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(literal("share")
                    .requires(src -> canRun(src, "share"))
                    .then(argument("player", EntityArgument.player())
                        .then(argument("id", IntegerArgumentType.integer(1))
                            .executes(ctx -> share(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player"),
                                IntegerArgumentType.getInteger(ctx, "id"))))))
                .then(literal("discover")
                    .requires(src -> canRun(src, "discover"))
                    .executes(ctx -> discover(ctx.getSource(), "featured"))
                    .then(argument("category", StringArgumentType.word())
                        .suggests(DISCOVER_SUGGESTIONS)
                        .executes(ctx -> discover(ctx.getSource(),
                            StringArgumentType.getString(ctx, "category")))))
                .then(literal("reload")
                    .requires(src -> Perms.check(src, "reload", 2))
                    .executes(ctx -> reload(ctx.getSource())))
                .then(literal("publish")
                    .requires(src -> canRun(src, "publish"))
                    .then(argument("title", StringArgumentType.string())
                        .executes(ctx -> publish(ctx.getSource(),
                            StringArgumentType.getString(ctx, "title"), List.of(), ""))
                        .then(argument("tags", StringArgumentType.string())
                            .suggests(TAG_SUGGESTIONS)
                            .executes(ctx -> publish(ctx.getSource(),
                                StringArgumentType.getString(ctx, "title"),
                                parseTags(StringArgumentType.getString(ctx, "tags")), ""))
                            .then(argument("description", StringArgumentType.greedyString())
                                .executes(ctx -> publish(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "title"),
                                    parseTags(StringArgumentType.getString(ctx, "tags")),
                                    StringArgumentType.getString(ctx, "description")))))))
                .then(literal("update")
                    .requires(src -> canRun(src, "update"))
                    .then(argument("palette", IntegerArgumentType.integer(1))
                        .suggests(MY_PALETTE_SUGGESTIONS)
                        .executes(ctx -> update(ctx.getSource(),
                            IntegerArgumentType.getInteger(ctx, "palette")))))
                // /palette generate -- generate <color> | generate hand (from the held block)
                .then(generateNode)
                // /palette build <id> -- place a temporary preview of a palette in the world
                .then(literal("build")
                    .requires(PaletteCommands::canBuild)
                    .then(argument("id", StringArgumentType.word())
                        .executes(ctx -> build(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"), 1))
                        .then(literal("wall")
                            .executes(ctx -> build(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"), 3)))
                        .then(literal("strip")
                            .executes(ctx -> build(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"), 1)))))
                .then(literal("clear")
                    .requires(PaletteCommands::canBuild)
                    .executes(ctx -> clearPreview(ctx.getSource())))
                // /palette loadblocks <csv> -- load raw block ids into the hotbar
                // (used by the analysis suggestion chips)
                .then(literal("loadblocks")
                    .requires(src -> canRun(src, "get"))
                    .then(argument("ids", StringArgumentType.greedyString())
                        .executes(ctx -> loadBlocks(ctx.getSource(),
                            StringArgumentType.getString(ctx, "ids")))))
                .then(literal("previewblocks")
                    .requires(PaletteCommands::canBuild)
                    .then(argument("ids", StringArgumentType.greedyString())
                        .executes(ctx -> previewBlocks(ctx.getSource(),
                            StringArgumentType.getString(ctx, "ids")))))
                .then(literal("mine")
                    .requires(src -> canRun(src, "mine"))
                    .executes(ctx -> mine(ctx.getSource())))
                // /palette analyze [id] -- colour-theory read of the hotbar or a saved palette
                .then(analyzeNode)
                .then(literal("like")
                    .requires(src -> canRun(src, "like"))
                    .then(argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> like(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "id")))))
                // /palette gradient [from] [to] [count] -- blend between two blocks (no args: hands)
                .then(literal("gradient")
                    .requires(src -> canRun(src, "gradient"))
                    .executes(ctx -> gradientFromHands(ctx.getSource()))
                    .then(argument("from", StringArgumentType.word())
                        .suggests(GRADIENT_END_SUGGESTIONS)
                        .then(argument("to", StringArgumentType.word())
                            .suggests(GRADIENT_END_SUGGESTIONS)
                            .executes(ctx -> gradient(ctx.getSource(),
                                StringArgumentType.getString(ctx, "from"),
                                StringArgumentType.getString(ctx, "to"), 6))
                            .then(argument("count", IntegerArgumentType.integer(2, 12))
                                .executes(ctx -> gradient(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "from"),
                                    StringArgumentType.getString(ctx, "to"),
                                    IntegerArgumentType.getInteger(ctx, "count")))))))
                // /palette capture -- the zone scanner: select a region, top blocks load to hotbar
                .then(literal("capture")
                    .requires(src -> canRun(src, "capture"))
                    .executes(ctx -> captureWand(ctx.getSource()))
                    .then(literal("pos1").executes(ctx -> capturePos(ctx.getSource(), true)))
                    .then(literal("pos2").executes(ctx -> capturePos(ctx.getSource(), false)))
                    .then(literal("clear").executes(ctx -> captureClear(ctx.getSource())))
                    // /palette capture publish "<title>" [tags] -- publish the selection's top blocks
                    .then(literal("publish")
                        .requires(src -> canRun(src, "publish"))
                        .then(argument("title", StringArgumentType.string())
                            .executes(ctx -> capturePublish(ctx.getSource(),
                                StringArgumentType.getString(ctx, "title"), List.of()))
                            .then(argument("tags", StringArgumentType.string())
                                .suggests(TAG_SUGGESTIONS)
                                .executes(ctx -> capturePublish(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "title"),
                                    parseTags(StringArgumentType.getString(ctx, "tags"))))))))
                .then(literal("browse")
                    .requires(src -> canRun(src, "browse"))
                    .then(argument("sort", StringArgumentType.word())
                        .suggests(SORT_SUGGESTIONS)
                        .executes(ctx -> browse(ctx.getSource(),
                            StringArgumentType.getString(ctx, "sort"), "", 1))
                        .then(argument("query", StringArgumentType.greedyString())
                            .executes(ctx -> browse(ctx.getSource(),
                                StringArgumentType.getString(ctx, "sort"),
                                StringArgumentType.getString(ctx, "query"), 1)))))
        );

        // /palette roll -- same as /palette generate.
        root.addChild(literal("roll")
            .requires(src -> canRun(src, "generate"))
            .executes(generateNode.getCommand())
            .redirect(generateNode)
            .build());
        // /palette random -- same as /palette generate.
        root.addChild(literal("random")
            .requires(src -> canRun(src, "generate"))
            .executes(generateNode.getCommand())
            .redirect(generateNode)
            .build());
        // /palette analyse -- spelling alias.
        root.addChild(literal("analyse")
            .requires(src -> canRun(src, "analyze"))
            .executes(analyzeNode.getCommand())
            .redirect(analyzeNode)
            .build());

        // Short root: /palette ... mirrors /zalbeno ...
        dispatcher.register(literal("palette").executes(root.getCommand()).redirect(root));

        // /generate -- top-level alias, enabled by config.
        if (ModConfig.get().generateAlias) {
            // generateAlias is read only while the tree is being built, so changing it affects the
            // command set the next time commands are registered, not immediately.
            dispatcher.register(literal("generate")
                .requires(src -> canRun(src, "generate"))
                .executes(ctx -> generate(ctx.getSource(), null))
                .then(argument("color", StringArgumentType.word())
                    .suggests(COLOR_SUGGESTIONS)
                    .executes(ctx -> generate(ctx.getSource(), StringArgumentType.getString(ctx, "color")))));
        }
    }

    // ---- command implementations --------------------------------------------

    /** {@code /palette link} -- start the site's device-linking flow for this player. */
    private static int link(CommandSourceStack source) {
        // link, like most handlers, refuses non-player sources through notPlayer, which sends a
        // failure and returns 0.
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Name and UUID are captured now because runLink works only from these values and reaches
        // the player through sendTo.
        String username = player.getGameProfile().name();
        player.sendSystemMessage(Component.literal("Connecting to Zalbeno..."));
        // The command returns at once; the whole device flow, polling included, happens in
        // runLink.
        Async.io("link", () -> runLink(server, uuid, username));
        return 1;
    }

    private static void runLink(MinecraftServer server, UUID uuid, String username) {
        try {
            // The start response provides the user code, device code, verification URL, expiry and
            // poll interval used by the rest of this method.
            DeviceStart start = ZalbenoApi.deviceStart(uuid.toString(), username);
            // Click opens the confirmation page with the code pre-filled.
            MutableComponent link = Component.literal("> Click here to link your account <")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(start.verificationUriComplete())))
                    .withUnderlined(true));
            // The plain code line is sent before the clickable link, so players who can't click
            // can still type the code on the site.
            sendTo(server, uuid, Component.literal(
                "Open the link below and enter code " + start.userCode() + ":"));
            sendTo(server, uuid, link);

            // The deadline comes from the server's expiry in seconds. For example, an expiry of
            // 600 with interval 5 allows roughly 120 polls before the timeout message.
            long deadline = System.currentTimeMillis() + start.expiresIn() * 1000L;
            // A floor of 2 seconds keeps polling slow even if the server reports an interval of 0
            // or 1.
            int interval = Math.max(2, start.interval());
            while (System.currentTimeMillis() < deadline) {
                // The sleep comes before each poll, so the first check happens one interval after
                // the link is shown.
                Thread.sleep(interval * 1000L);
                JsonObject poll = ZalbenoApi.devicePoll(start.deviceCode());
                // A response without a status counts as pending, so polling simply continues until
                // the deadline.
                String status = poll.has("status") ? poll.get("status").getAsString() : "";
                switch (status) {
                    // On approval the token is stored first, so the cache refresh and the client
                    // sync that follow both see it.
                    case "approved" -> {
                        String tok = poll.get("token").getAsString();
                        TokenStore.put(uuid, tok);
                        MyPalettesStore.maybeRefresh(uuid, tok);
                        // syncToken pushes the new link state to the player's client mod, if
                        // present, on the server thread.
                        syncToken(server, uuid);
                        sendTo(server, uuid, Component.literal(
                            "Minecraft linked! You can now publish palettes."));
                        return;
                    }
                    // These statuses end polling immediately, and the raw status word is shown in
                    // the reply.
                    case "denied", "expired", "not_found" -> {
                        sendTo(server, uuid, Component.literal(
                            "Link " + status + ". Run /palette link to try again."));
                        return;
                    }
                    // Any other status, including the empty string from a missing field, keeps the
                    // loop going.
                    default -> { /* still pending */ }
                }
            }
            // Reached only when the deadline passes without a terminal status.
            sendTo(server, uuid, Component.literal("Link request timed out. Run /palette link to try again."));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends quietly; the player gets no message in this
            // case.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure, in deviceStart or in a poll, is logged and reported as the API
            // being unreachable.
            ZalbenoMod.LOGGER.warn("Device link failed", e);
            sendTo(server, uuid, unreachable());
        }
    }

    /**
     * Page size shared by search, browse and discover; search also uses it to turn the returned
     * page number into a result range.
     */
    private static final int SEARCH_PAGE_SIZE = 10;

    /** {@code /palette search} and {@code /palette searchp <page> ...} -- paginated results; click a line to load it. */
    private static int search(CommandSourceStack source, String query, int page) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // The cooldown is checked and stamped before the "Searching" line, so a blocked search
        // sends only the cooldown message.
        long wait = onCooldown(uuid, "search");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        sendTo(server, uuid, Component.literal("Searching Zalbeno for \"" + query + "\"..."));

        Async.io("search", () -> {
            try {
                // The query is passed as typed, spaces included, because the argument is a greedy
                // string.
                SearchResult r = ZalbenoApi.searchPalettes(query, page, SEARCH_PAGE_SIZE);
                // An empty page ends here with a not-found line and no navigation.
                if (r.palettes().isEmpty()) {
                    sendTo(server, uuid, Component.literal("No palettes found for \"" + query + "\"."));
                    return;
                }
                // The range uses the page number the server returns, not the one requested. For
                // example, page 3 with 4 results gives from = 21 and to = 24.
                int from = (r.page() - 1) * SEARCH_PAGE_SIZE + 1;
                int to = from + r.palettes().size() - 1;
                sendTo(server, uuid, Component.literal(
                    "Results for \"" + query + "\" " + from + "-" + to + " of "
                        + r.total() + " (page " + r.page() + "/" + r.pages() + ")"
                        + " - hover a block to name it, click a line to load:"));
                for (PaletteSummary p : r.palettes()) {
                    // Each line is built for the searching player's UUID, so swatches follow that
                    // player's client font support.
                    sendTo(server, uuid, searchResultLine(p, uuid));
                }
                // Navigation chips appear only when there is more than one page.
                if (r.pages() > 1) {
                    MutableComponent nav = Component.literal("");
                    if (r.page() > 1) nav.append(navButton("\u00ab Prev", query, r.page() - 1));
                    // The spacer goes in only when both buttons do, so the first and last pages
                    // have no leading or trailing gap.
                    if (r.page() > 1 && r.page() < r.pages()) nav.append(Component.literal("    "));
                    if (r.page() < r.pages()) nav.append(navButton("Next \u00bb", query, r.page() + 1));
                    sendTo(server, uuid, nav);
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette search failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** A clickable "< Prev" / "Next >" chip that re-runs the same search. */
    private static MutableComponent navButton(String label, String query, int page) {
        // The chip runs the searchp form with the page before the query, because the query is
        // greedy and has to come last to keep its spaces.
        return Component.literal(label).setStyle(Style.EMPTY
            .withColor(COL_LINK).withUnderlined(true)
            .withClickEvent(new ClickEvent.RunCommand("/palette searchp " + page + " " + query))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Go to page " + page))));
    }

    /** {@code /palette get <id>} -- load a palette into the hotbar. */
    private static int get(CommandSourceStack source, String id) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // get and loadblocks share the "load" cooldown, so either one throttles the other.
        long wait = onCooldown(uuid, "load");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        Async.io("get", () -> {
            try {
                // The id string goes to the API as typed; a null palette is reported as not found.
                PaletteSummary p = ZalbenoApi.getPalette(id);
                if (p == null) {
                    sendTo(server, uuid, Component.literal("Palette #" + id + " not found."));
                    return;
                }
                // applyToHotbar queues the actual inventory change on the server thread with the
                // default verb and no preserved slot.
                applyToHotbar(server, uuid, p, "Loaded");
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette get failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette build <id> [wall|strip]} -- place the palette in a preview row you can see and clear. */
    private static int build(CommandSourceStack source, String id, int height) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // build and previewblocks share the "build" cooldown.
        long wait = onCooldown(uuid, "build");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        sendTo(server, uuid, Component.literal("Loading palette #" + id + " for preview..."));

        Async.io("build", () -> {
            try {
                PaletteSummary p = ZalbenoApi.getPalette(id);
                // A palette with no blocks gets the same not-found message, since there would be
                // nothing to place.
                if (p == null || p.blocks().isEmpty()) {
                    sendTo(server, uuid, Component.literal("Palette #" + id + " not found."));
                    return;
                }
                // placePreview does its own server.execute, so the world is never touched from
                // this callback.
                placePreview(server, uuid, p, height);
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette build failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** A preview may only occupy empty, unprotected, in-bounds air without a block entity. */
    private static boolean mayPreviewAt(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Positions outside the build height are rejected up front and counted as blocked by the
        // caller.
        if (level.isOutsideBuildHeight(pos)) return false;   // setBlock would silently drop it
        if (level.getBlockEntity(pos) != null) return false; // never overwrite a build / container
        // Only replaceable states such as air pass; any other block counts as occupied.
        if (!level.getBlockState(pos).canBeReplaced()) return false;
        return player.mayInteract(level, pos);               // respect spawn protection
    }

    /**
     * Floor candidates, tried in order. A candidate is only used if the preview
     * block can survive on it and would not fall through it.
     */
    private static final BlockState[] SUPPORT_CANDIDATES = {
        Blocks.BARRIER.defaultBlockState(),
        Blocks.END_STONE.defaultBlockState(),
        Blocks.GRASS_BLOCK.defaultBlockState(),
        Blocks.SAND.defaultBlockState(),
        Blocks.SOUL_SAND.defaultBlockState(),
    };

    /**
     * Try each floor candidate under {@code targetPos}; returns the one that holds
     * {@code target}, or {@code null} after putting {@code original} back.
     */
    private static BlockState placeFloorFor(ServerLevel level, BlockPos floorPos, BlockState original,
                                            BlockState target, BlockPos targetPos) {
        // Flags 18 = clients sync + UPDATE_KNOWN_SHAPE (no neighbour reactions,
        // so the preview block can't pop off or drop before we even check it).
        for (BlockState candidate : SUPPORT_CANDIDATES) {
            // Each candidate is really placed before it is tested, because canSurvive reads the
            // live world at targetPos.
            level.setBlock(floorPos, candidate, 18);
            // A falling block would drop through a candidate that FallingBlock.isFree reports as
            // free, so that candidate is rejected even if canSurvive passes.
            boolean wouldFall = target.getBlock() instanceof FallingBlock
                && FallingBlock.isFree(candidate);
            // The first candidate that passes stays in the world and is returned, so the caller
            // records it and restorePreview can take it out again.
            if (!wouldFall && target.canSurvive(level, targetPos)) return candidate;
        }
        level.setBlock(floorPos, original, 18);   // nothing held -> undo
        return null;
    }

    /**
     * True when {@code state} would not survive sitting at {@code pos}, or is a
     * falling block with nothing solid below it.
     */
    private static boolean needsFloor(BlockState state, ServerLevel level, BlockPos pos) {
        // canSurvive catches blocks that need a particular base under or beside them; such blocks
        // get a floor tried for them.
        if (!state.canSurvive(level, pos)) return true;
        // Falling blocks can pass canSurvive over empty space, so they are also checked against
        // what is directly below.
        return state.getBlock() instanceof FallingBlock
            && FallingBlock.isFree(level.getBlockState(pos.below()));
    }

    /**
     * Lay a palette out in a row directly in front of the player: one block width
     * per palette colour, {@code height} blocks tall. Blocks that can't be supported
     * get their own temporary floor. Every placed position is remembered so it can
     * be restored.
     */
    private static void placePreview(MinecraftServer server, UUID uuid, PaletteSummary p, int height) {
        // All world edits run inside server.execute. The player is looked up again by UUID because
        // they may have left during the API call.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) return;

            // The old preview is restored before the permission check, so a refused attempt still
            // removes the previous preview.
            restorePreview(uuid, -1); // clear this player's previous preview first

            // A player who may not build gets a message, and no new preview is stored.
            if (!player.mayBuild()) {
                sendTo(server, uuid, Component.literal(
                    "You can't place blocks here, so there's nothing to preview."));
                return;
            }

            ServerLevel level = player.level();
            // getDirection gives the horizontal facing, so the row always runs level with the
            // ground.
            Direction facing = player.getDirection();
            // Columns advance clockwise from the facing. For a player facing north, right is east,
            // so column 3 sits three blocks east of base.
            Direction right = facing.getClockWise();
            // The row starts two blocks ahead of eye level, which puts the bottom row at the
            // player's eye height rather than their feet.
            BlockPos base = BlockPos.containing(player.getEyePosition()).relative(facing, 2);

            List<PreviewBlock> placed = new ArrayList<>();
            // The budget counts every placed entry, support floors included.
            int max = ModConfig.get().previewMaxBlocks;
            // blocked counts positions refused by mayPreviewAt; unstable counts blocks left out
            // because nothing could hold them.
            int blocked = 0, unstable = 0, supports = 0, column = 0;
            for (String blockId : p.blocks()) {
                Block block = BlockItems.toBlock(blockId);
                // Unknown ids don't take a column, so the row has no gaps for them.
                if (block == null) continue;   // skip ids with no block
                BlockPos bottom = base.relative(right, column++);
                BlockState newState = block.defaultBlockState();
                // The height loop also stops once the budget is reached, so a wall can end partway
                // up a column.
                for (int y = 0; y < height && placed.size() < max; y++) {
                    BlockPos pos = bottom.above(y);
                    // Positions are skipped one at a time, so a wall can have holes where the
                    // player's build stands.
                    if (!mayPreviewAt(level, pos, player)) { blocked++; continue; }

                    if (needsFloor(newState, level, pos)) {
                        // Prop it on a temporary floor block first.
                        BlockPos floorPos = pos.below();
                        // The floor position must pass the same checks as the block itself. If it
                        // cannot be used, the block counts as unstable rather than blocked.
                        if (!mayPreviewAt(level, floorPos, player)) { unstable++; continue; }
                        // The original floor state is read before placeFloorFor overwrites it, so
                        // restore can put it back exactly.
                        BlockState originalFloor = level.getBlockState(floorPos);
                        BlockState support = placeFloorFor(level, floorPos, originalFloor, newState, pos);
                        if (support == null) { unstable++; continue; }
                        // The support is recorded before the block above it; restorePreview walks
                        // the list backwards, so the block comes off before its floor.
                        placed.add(new PreviewBlock(floorPos, originalFloor, support));
                        supports++;
                    }
                    if (!newState.canSurvive(level, pos)) { unstable++; continue; }

                    // The previous state is captured before setBlock; because mayPreviewAt only
                    // admits replaceable states, this is usually air.
                    placed.add(new PreviewBlock(pos, level.getBlockState(pos), newState));
                    level.setBlock(pos, newState, 18);
                }
                // Stops the outer loop too once the budget is spent, so no further columns are
                // started.
                if (placed.size() >= max) break; // max is a real block budget
            }

            // Support floors are invisible scaffolding and don't count as preview.
            int shown = placed.size() - supports;
            // With nothing visible placed, any floors are taken back out and no preview entry is
            // stored.
            if (shown == 0) {
                // Only support floors went down: take them back out.
                for (PreviewBlock pb : placed) {
                    // Only floors still in the state that was placed are reverted; anything
                    // changed since is left alone.
                    if (level.getBlockState(pb.pos()).equals(pb.placed())) {
                        level.setBlock(pb.pos(), pb.prev(), 18);
                    }
                }
                // The wording depends only on whether any position was blocked; failures that are
                // all unstable get the second message.
                sendTo(server, uuid, Component.literal(blocked > 0
                    ? "No room to place the preview - face some open space and try again."
                    : "None of those blocks could be placed."));
                return;
            }

            // A new generation is taken only for a preview that will be stored, and the TTL lambda
            // captures it.
            long gen = PREVIEW_SEQ.incrementAndGet();
            int ttlSecs = ModConfig.get().previewTtlSeconds;
            // The delayed task only queues restorePreview on the server thread with its
            // generation, so a preview that was cleared or replaced in the meantime is untouched.
            ScheduledFuture<?> ttl = Async.later("preview-clear", ttlSecs * 1000L, () ->
                server.execute(() -> restorePreview(uuid, gen)));
            // The entry is stored after placement succeeds, so failed attempts leave no preview to
            // clear.
            previews.put(uuid, new Preview(level, placed, gen, ttl));

            // Custom block lists carry shortId 0, so they are named "the palette" instead of a
            // number.
            String name = p.shortId() > 0 ? "#" + p.shortId() : "the palette";
            MutableComponent msg = Component.literal("Preview of " + name + " placed ("
                + shown + " blocks). Auto-clears in " + ttlSecs + "s - ")
                .append(Component.literal("clear now")
                    .setStyle(Style.EMPTY
                        .withColor(COL_LINK).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/palette clear"))));
            // Sent directly because this already runs on the server thread with a live player
            // object.
            player.sendSystemMessage(msg);
            // The skip and left-out notes are sent only when their counters are non-zero, with
            // singular or plural wording.
            if (blocked > 0) {
                sendTo(server, uuid, Component.literal("Skipped " + blocked + " occupied position"
                    + (blocked == 1 ? "" : "s") + " - the preview never overwrites your build.")
                    .setStyle(Style.EMPTY.withColor(COL_DIM)));
            }
            if (unstable > 0) {
                sendTo(server, uuid, Component.literal("Left out " + unstable + " block"
                    + (unstable == 1 ? "" : "s") + " that can't stand here (they'd just pop off).")
                    .setStyle(Style.EMPTY.withColor(COL_DIM)));
            }
        });
    }

    /**
     * {@code /palette loadblocks <id,id,...>} -- load a raw block list (as sent by
     * the analysis suggestion chips) into the hotbar. Validated through
     * {@link BlockItems}.
     */
    private static int loadBlocks(CommandSourceStack source, String idsCsv) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Shares the "load" cooldown with get. The cooldown is stamped before the ids are parsed,
        // so an invalid list still uses it.
        long wait = onCooldown(uuid, "load");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        // The comma or space separated list is validated and deduplicated by parseBlockIds before
        // anything is loaded.
        List<String> ids = parseBlockIds(idsCsv);
        if (ids.isEmpty()) {
            sendTo(server, uuid, Component.literal("No valid blocks to load."));
            return 0;
        }
        // Wrapped as shortId 0 with no author, which applyToHotbar treats as an unpublished
        // palette and answers with a publish chip instead of a page link.
        applyToHotbar(server, uuid,
            new PaletteSummary(0, "Custom palette", ids, null, 0, false), "Loaded");
        return 1;
    }

    /** {@code /palette previewblocks <id,id,...>} -- preview a raw block list in the world. */
    private static int previewBlocks(CommandSourceStack source, String idsCsv) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Shares the "build" cooldown with build.
        long wait = onCooldown(uuid, "build");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        List<String> ids = parseBlockIds(idsCsv);
        if (ids.isEmpty()) {
            sendTo(server, uuid, Component.literal("No valid blocks to preview."));
            return 0;
        }
        // Always a single-row strip, height 1, for raw block lists.
        placePreview(server, uuid,
            new PaletteSummary(0, "Custom palette", ids, null, 0, false), 1);
        return 1;
    }

    /** An id argument is player-controlled, so the list is bounded. */
    private static final int MAX_BLOCK_IDS = 64;

    /** Split + validate a block id list: known items only, deduplicated, order kept. */
    private static List<String> parseBlockIds(String csv) {
        // A LinkedHashSet keeps first-seen order and silently drops repeats.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // A null argument yields an empty list, which the callers report as nothing valid.
        if (csv == null) return new ArrayList<>(out);
        // The text is clipped to 4096 characters before splitting, so any tokens past that point
        // are ignored.
        if (csv.length() > 4096) csv = csv.substring(0, 4096); // real lists are far shorter
        // Any run of commas and whitespace separates ids. A leading separator produces an empty
        // first token, which the isEmpty check drops.
        for (String s : csv.split("[,\\s]+")) {
            // The limit counts accepted ids only, so unknown tokens do not use up any of the 64.
            if (out.size() >= MAX_BLOCK_IDS) break;
            String id = s.trim().toLowerCase();
            // For example, "Minecraft:STONE, stone  dirt" yields stone and then dirt, provided
            // BlockItems knows both.
            if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
            // Only ids that BlockItems.toItem resolves are kept, so every returned id has an item
            // to hand out.
            if (!id.isEmpty() && BlockItems.toItem(id) != null) out.add(id);
        }
        // Returned as a list so callers can index it and build a PaletteSummary from it.
        return new ArrayList<>(out);
    }

    /** {@code /palette clear} -- remove this player's in-world preview now. */
    private static int clearPreview(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // The check and the restore run together on the server thread, so the reply matches what
        // was actually removed.
        server.execute(() -> {
            // Read before restoring, because restorePreview removes the entry.
            boolean had = previews.containsKey(uuid);
            restorePreview(uuid, -1);
            // Looked up again because the player may have left before the queued task ran.
            ServerPlayer pl = server.getPlayerList().getPlayer(uuid);
            if (pl != null) pl.sendSystemMessage(Component.literal(
                had ? "Preview cleared." : "No active preview."));
        });
        return 1;
    }

    /**
     * Put the world back under a preview. Only blocks we still find as we placed
     * them are touched -- a block the player has since built over is left alone.
     */
    private static void restorePreview(UUID uuid, long expectedGen) {
        // A missing preview makes this a no-op, so clear, cleanup and the TTL task can all call it
        // safely in any order.
        Preview pv = previews.get(uuid);
        if (pv == null) return;
        // Only the TTL task passes a real generation; -1 callers restore whatever is there.
        if (expectedGen >= 0 && pv.gen() != expectedGen) return; // a newer preview has taken over
        // cancel(false) does not interrupt a TTL task that is already running; that task then
        // finds no entry, or a different generation, and returns.
        if (pv.ttl() != null) pv.ttl().cancel(false);
        // Reverse order: preview blocks are restored before the floors under them.
        for (int i = pv.placed().size() - 1; i >= 0; i--) {
            PreviewBlock pb = pv.placed().get(i);
            // Blocks the player has since changed no longer equal the placed state and are left
            // alone, so nothing they built is undone.
            if (pv.level().getBlockState(pb.pos()).equals(pb.placed())) {
                pv.level().setBlock(pb.pos(), pb.prev(), 18);
            }
        }
        // The two-argument remove only succeeds if the entry is still this Preview, so one stored
        // in the meantime is kept.
        previews.remove(uuid, pv);
    }

    /** {@code /palette generate [color]} -- generate a fresh palette and hotbar it. */
    private static int generate(CommandSourceStack source, String color) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Bare generate, roll, random and the top-level alias all use this one "generate"
        // cooldown.
        long wait = onCooldown(uuid, "generate");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        // The token is read on the command thread and may be null; it is passed to generatePalette
        // unchanged, whether or not the player is linked.
        String token = TokenStore.get(uuid);
        sendTo(server, uuid, Component.literal(
            color == null ? "Generating a palette..." : "Generating a palette from #" + color + "..."));

        Async.io("generate", () -> {
            try {
                PaletteSummary p = ZalbenoApi.generatePalette(token, color, null, 6);
                // A null or empty palette gets a soft failure message rather than the unreachable
                // one.
                if (p == null || p.blocks().isEmpty()) {
                    sendTo(server, uuid, Component.literal("Couldn't generate a palette right now."));
                    return;
                }
                applyToHotbar(server, uuid, p, "Generated");
            } catch (RateLimited rl) {
                sendTo(server, uuid, Component.literal(Messages.get("too_fast", rl.retryAfter)));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette generate failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette generate hand} -- a palette themed on the held block. */
    private static int generateFromHeld(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // The held-block check comes before the cooldown, so an empty hand costs no cooldown.
        String held = BlockItems.toBlockId(player.getMainHandItem().getItem());
        if (held == null) {
            sendTo(server, uuid, Component.literal("Hold a block to generate a palette from it."));
            return 0;
        }
        long wait = onCooldown(uuid, "generate");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        String token = TokenStore.get(uuid);
        sendTo(server, uuid, Component.literal(
            "Generating a palette from " + held.replace('_', ' ') + "..."));
        Async.io("generate", () -> {
            try {
                PaletteSummary p = ZalbenoApi.generatePalette(token, null, held, 6);
                if (p == null || p.blocks().isEmpty()) {
                    sendTo(server, uuid, Component.literal("Couldn't generate a palette right now."));
                    return;
                }
                // The true flag keeps the selected slot untouched, so the block or tool in hand
                // stays put.
                applyToHotbar(server, uuid, p, "Generated", true); // keep the builder's tool in hand
            } catch (RateLimited rl) {
                sendTo(server, uuid, Component.literal(Messages.get("too_fast", rl.retryAfter)));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette generate-from-held failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette browse <sort> [query]} -- browse palettes by sort (top/new/old/random). */
    private static int browse(CommandSourceStack source, String sortToken, String query, int page) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // The sort is resolved up front, but the progress and result lines show the token exactly
        // as typed.
        String sort = resolveSort(sortToken);
        long wait = onCooldown(uuid, "browse");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        sendTo(server, uuid, Component.literal("Browsing " + sortToken + " palettes"
            + (query.isBlank() ? "" : " for \"" + query + "\"") + "..."));

        Async.io("browse", () -> {
            try {
                // Uses the sort-aware search overload; browse always asks for the page number it
                // was given, which every registered path sets to 1.
                SearchResult r = ZalbenoApi.searchPalettes(query, page, SEARCH_PAGE_SIZE, sort);
                if (r.palettes().isEmpty()) {
                    sendTo(server, uuid, Component.literal("No palettes found."));
                    return;
                }
                sendTo(server, uuid, Component.literal(r.palettes().size() + " " + sortToken
                    + " palettes - click a line to load:"));
                // Result lines use the same clickable format as search, so clicking one runs get.
                for (PaletteSummary p : r.palettes()) sendTo(server, uuid, searchResultLine(p, uuid));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette browse failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette mine} -- the player's own published palettes, clickable to load. */
    private static int mine(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Without a stored token the player is prompted to link, and no cooldown is stamped.
        String token = TokenStore.get(uuid);
        if (token == null) {
            promptLink(server, uuid);
            return 0;
        }
        // mine and liked share the "mine" cooldown.
        long wait = onCooldown(uuid, "mine");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        sendTo(server, uuid, Component.literal("Fetching your palettes..."));
        Async.io("mine", () -> {
            try {
                // The whole list is printed without paging, one line per palette.
                List<PaletteSummary> mine = ZalbenoApi.fetchMyPalettes(token);
                if (mine.isEmpty()) {
                    sendTo(server, uuid, Component.literal(
                        "You have no palettes yet. Fill your hotbar and run /palette publish <title>."));
                    return;
                }
                sendTo(server, uuid, Component.literal(
                    "Your palettes (" + mine.size() + ") - click to load, hover a block to name it:"));
                for (PaletteSummary p : mine) sendTo(server, uuid, searchResultLine(p, uuid));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Fetch my palettes failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    // ---- colour analysis -----------------------------------------------------

    // Chat colours for analysis findings, dim notes and links.
    private static final TextColor COL_GOOD = TextColor.fromRgb(0x6FCF6F);
    private static final TextColor COL_WARN = TextColor.fromRgb(0xE8B44A);
    private static final TextColor COL_BAD  = TextColor.fromRgb(0xE05C5C);
    private static final TextColor COL_DIM  = TextColor.fromRgb(0x999999);
    /**
     * Used for every clickable element, such as links, chips and navigation buttons.
     */
    private static final TextColor COL_LINK = TextColor.fromRgb(0x4DA6FF);

    /** {@code /palette analyze [id]} -- read a palette the way the API does, in chat. */
    private static int analyze(CommandSourceStack source, String id) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // The cooldown is stamped before the hotbar check, so an under-filled hotbar still uses
        // it.
        long wait = onCooldown(uuid, "analyze");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        // The hotbar is read up front on the server thread; a saved palette is fetched later.
        List<String> hotbar = id == null ? collectHotbarBlocks(player) : null;
        // A null hotbar means a saved id was given; only the hotbar path needs two distinct blocks
        // here.
        if (hotbar != null && hotbar.size() < 2) {
            sendTo(server, uuid, Component.literal("Put at least 2 different blocks in your hotbar, "
                + "then run /palette analyze. To read a saved palette instead: /palette analyze <#>"));
            return 0;
        }

        // The token may be null: analysis doesn't require a linked account.
        String token = TokenStore.get(uuid);
        // The hotbar list captured above is read-only inside the callback; the saved-palette fetch
        // happens in here.
        Async.io("analyze", () -> {
            try {
                List<String> blocks = hotbar;
                String heading = "Your hotbar";
                if (blocks == null) {
                    // The id text goes to the API as typed; a null or empty palette ends with not
                    // found.
                    PaletteSummary p = ZalbenoApi.getPalette(id);
                    if (p == null || p.blocks().isEmpty()) {
                        sendTo(server, uuid, Component.literal("Palette #" + id + " not found."));
                        return;
                    }
                    blocks = p.blocks();
                    // The heading names the palette by number and quoted title; the hotbar path
                    // keeps "Your hotbar".
                    heading = "#" + p.shortId() + " \"" + p.title() + "\"";
                }

                // Analysis is sent with the token as read, which may be null.
                Analysis a = ZalbenoApi.analyzePalette(token, blocks);
                if (a == null) {
                    sendTo(server, uuid, Component.literal("Couldn't analyse that palette right now."));
                    return;
                }
                // A server-side error string is shown as it comes, in place of the analysis.
                if (a.error() != null) {
                    sendTo(server, uuid, Component.literal(a.error()));
                    return;
                }
                // Chat output is sent before the client screen request; both use the same heading
                // and blocks.
                sendAnalysis(server, uuid, heading, blocks, a);
                openClientScreen(server, uuid, heading, blocks); // no-op without the client mod
            } catch (RateLimited e) {
                // Math.max(1, ...) keeps a zero or negative retryAfter from showing as "0
                // seconds".
                sendTo(server, uuid, Component.literal(
                    Messages.get("too_fast", Math.max(1, e.retryAfter))));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette analyze failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** Ask the client mod (if connected) to open the analysis screen. */
    private static void openClientScreen(MinecraftServer server, UUID uuid,
                                         String heading, List<String> blocks) {
        // Sending runs on the server thread after looking up the player again by UUID.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            // canSend is true only when the client registered this payload type, so vanilla
            // clients are skipped without an error.
            if (p != null && ServerPlayNetworking.canSend(p, OpenAnalysisPayload.TYPE)) {
                ServerPlayNetworking.send(p, new OpenAnalysisPayload(heading, blocks));
            }
        });
    }

    /** Swatch colour for blocks with no known colour. */
    private static final int SWATCH_FALLBACK = 0x9E9E9E;

    /** The colour-theory read: ramp strip, label, findings and suggestion chips. */
    private static void sendAnalysis(MinecraftServer server, UUID uuid, String heading,
                                     List<String> blocks, Analysis a) {
        // Ramp: each block names its texture, lightness and roles on hover.
        MutableComponent header = Component.literal(heading + " - " + a.count() + " blocks  ");
        // Without a ramp, the blocks fall back to plain swatches in their original order.
        if (a.ramp().isEmpty()) {
            header.append(swatches(blocks, uuid));
        } else {
            for (AnalyzedBlock b : a.ramp()) {
                // The hover text is built from the block id with underscores as spaces, then the
                // optional texture and roles.
                StringBuilder hover = new StringBuilder(b.id().replace('_', ' '));
                if (b.texture() != null) hover.append(" - ").append(b.texture());
                // Lightness is a fraction turned into a rounded percentage; 0.437 shows as 44%.
                hover.append(" - light ").append(Math.round(b.lightness() * 100.0)).append('%');
                if (!b.roles().isEmpty()) hover.append(" - ").append(String.join(", ", b.roles()));
                // Each ramp entry is one coloured block character, tinted from BlockColors with
                // the grey fallback for unknown colours.
                header.append(Component.literal("\u2588").setStyle(Style.EMPTY
                    .withColor(TextColor.fromRgb(BlockColors.colorOf(b.id(), SWATCH_FALLBACK)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover.toString())))));
            }
        }
        // The "dark to light" tag is appended on the fallback path too, even though those swatches
        // keep their input order.
        header.append(Component.literal("  dark to light").setStyle(Style.EMPTY.withColor(COL_DIM)));
        sendTo(server, uuid, header);

        if (a.label() != null && !a.label().isBlank()) {
            sendTo(server, uuid, Component.literal(a.label()).setStyle(Style.EMPTY.withColor(COL_LINK)));
        }
        // Blocks the analysis could not place on the site are listed, dimmed, with underscores
        // shown as spaces.
        if (!a.unknown().isEmpty()) {
            sendTo(server, uuid, Component.literal("Not on the site, so left out: "
                + String.join(", ", a.unknown()).replace('_', ' ')).setStyle(Style.EMPTY.withColor(COL_DIM)));
        }
        for (Finding f : a.findings()) {
            // A null or unrecognised level is shown as good, in green with a tick.
            TextColor color = switch (f.level() == null ? "" : f.level()) {
                case "bad"  -> COL_BAD;
                case "warn" -> COL_WARN;
                default     -> COL_GOOD;
            };
            // The icon uses the same three-way mapping as the colour.
            String icon = switch (f.level() == null ? "" : f.level()) {
                case "bad"  -> "\u2716 ";
                case "warn" -> "\u25b2 ";
                default     -> "\u2714 ";
            };
            sendTo(server, uuid, Component.literal(icon + f.title())
                .setStyle(Style.EMPTY.withColor(color)));
            // The detail line is optional and indented under its finding.
            if (f.detail() != null && !f.detail().isBlank()) {
                sendTo(server, uuid, Component.literal("   " + f.detail())
                    .setStyle(Style.EMPTY.withColor(COL_DIM)));
            }
            // A finding without suggestions gets no "try:" row.
            if (!f.suggest().isEmpty()) {
                sendTo(server, uuid, suggestionLine(blocks, f.suggest()));
            }
        }
    }

    /**
     * "Try:" row of suggestion chips. Clicking one loads the original palette plus
     * that block, so a fix is a single click away rather than two commands.
     */
    private static MutableComponent suggestionLine(List<String> blocks, List<String> suggest) {
        // The row is a parent component with a dim style, so bracket and space children inherit
        // the dim colour.
        MutableComponent line = Component.literal("   try: ").setStyle(Style.EMPTY.withColor(COL_DIM));
        boolean first = true;
        for (String s : suggest) {
            if (!first) line.append(Component.literal(" "));
            first = false;
            // A fresh copy per chip means each suggestion is applied to the original list, not
            // stacked on earlier chips.
            List<String> withFix = new ArrayList<>(blocks);
            // Removing before adding moves an existing block to the end instead of listing it
            // twice. For [a, b, c] with suggestion b the chip loads a, c, b; with suggestion d it
            // loads a, b, c, d.
            withFix.remove(s);
            withFix.add(s);
            String name = s.replace('_', ' ');
            // The click runs loadblocks, which revalidates the ids and applies its own cooldown.
            MutableComponent chip = Component.literal("").setStyle(Style.EMPTY
                .withClickEvent(new ClickEvent.RunCommand("/palette loadblocks " + String.join(",", withFix)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                    "Load these blocks plus " + name + " into your hotbar"))))
                .append(Component.literal("\u2588").setStyle(Style.EMPTY
                    .withColor(TextColor.fromRgb(BlockColors.colorOf(s, SWATCH_FALLBACK)))))
                .append(Component.literal(" " + name).setStyle(Style.EMPTY.withColor(COL_LINK).withUnderlined(true)));
            // Brackets sit outside the chip, so only the swatch and the name are clickable.
            line.append(Component.literal("[")).append(chip).append(Component.literal("]"));
        }
        return line;
    }

    /** {@code /palette info <id>} -- inspect a palette without touching the hotbar. */
    private static int info(CommandSourceStack source, String id) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // info has its own cooldown, independent of get.
        long wait = onCooldown(uuid, "info");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        Async.io("info", () -> {
            try {
                PaletteSummary p = ZalbenoApi.getPalette(id);
                if (p == null) {
                    sendTo(server, uuid, Component.literal("Palette #" + id + " not found."));
                    return;
                }
                // The author is shown only when present and not blank.
                String by = p.author() != null && !p.author().isBlank() ? " by " + p.author() : "";
                sendTo(server, uuid, Component.literal("#" + p.shortId() + " " + p.title() + by + "  ")
                    .append(swatches(p.blocks(), uuid))
                    .append(Component.literal("  " + p.likeCount() + " \u2665")
                        .setStyle(Style.EMPTY.withColor(COL_DIM))));
                // One line per block with its colour square, so the full list can be read without
                // hovering.
                for (String b : p.blocks()) {
                    sendTo(server, uuid, Component.literal("  ")
                        .append(Component.literal("\u2588").setStyle(Style.EMPTY
                            .withColor(TextColor.fromRgb(BlockColors.colorOf(b, SWATCH_FALLBACK)))))
                        .append(Component.literal(" " + b.replace('_', ' '))));
                }
                // Clickable actions: load, preview, open on the site.
                MutableComponent actions = Component.literal("")
                    .append(actionChip("[load]", "/palette get " + p.shortId(),
                        "Load these blocks into your hotbar"))
                    .append(Component.literal(" "))
                    .append(actionChip("[preview]", "/palette build " + p.shortId(),
                        "Place a temporary preview in the world"))
                    .append(Component.literal(" "))
                    .append(openLink(p.shortId(), "[open on site]"));
                // The preview chip runs build, so it is subject to build's own permission check
                // and cooldown.
                sendTo(server, uuid, actions);
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette info failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette liked} -- palettes this player has liked. */
    private static int liked(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        String token = TokenStore.get(uuid);
        // Unlinked players are prompted to link and no cooldown is stamped.
        if (token == null) { promptLink(server, uuid); return 0; }
        long wait = onCooldown(uuid, "mine");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        sendTo(server, uuid, Component.literal("Fetching the palettes you've liked..."));

        Async.io("liked", () -> {
            try {
                // Only the first 20 liked palettes are fetched.
                SearchResult r = ZalbenoApi.fetchLikedPalettesPage(token, 1, 20);
                // A 401 means the stored token was refused; expiredLink deletes it and offers a
                // relink.
                if (r.statusCode() == 401) { expiredLink(server, uuid); return; }
                if (r.palettes().isEmpty()) {
                    sendTo(server, uuid, Component.literal(
                        "You haven't liked any palettes yet. Try /palette browse top."));
                    return;
                }
                // The count shown is the server's total, which can exceed the 20 lines listed.
                sendTo(server, uuid, Component.literal(
                    "Palettes you've liked (" + r.total() + ") - click to load:"));
                for (PaletteSummary p : r.palettes()) sendTo(server, uuid, searchResultLine(p, uuid));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Fetch liked palettes failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    // ---- discover & stats -----------------------------------------------------

    private static final String[] DISCOVER_NAMES =
        {"featured", "trending", "popularWeek", "recentlyLoved"};

    /**
     * Suggestions compare lower-cased names, so typing "popw" still offers popularWeek in its
     * original case.
     */
    private static final SuggestionProvider<CommandSourceStack> DISCOVER_SUGGESTIONS =
        (ctx, builder) -> {
            String r = builder.getRemaining().toLowerCase();
            for (String c : DISCOVER_NAMES) {
                if (c.toLowerCase().startsWith(r)) builder.suggest(c);
            }
            return builder.buildFuture();
        };

    /** Map a friendly token to one the discover API accepts. */
    private static String resolveDiscover(String token) {
        // Unknown tokens become "featured". Note that "popular" maps to popularWeek here, while
        // browse maps it to the popular sort.
        return switch (token == null ? "" : token.toLowerCase()) {
            case "trending", "hot"            -> "trending";
            case "popularweek", "week", "popular" -> "popularWeek";
            case "recentlyloved", "loved"     -> "recentlyLoved";
            default                           -> "featured";
        };
    }

    /** {@code /palette discover [category]} -- curated palettes beyond plain search. */
    private static int discover(CommandSourceStack source, String categoryToken) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        long wait = onCooldown(uuid, "discover");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        // The category is resolved after the cooldown, and the messages show the resolved name
        // rather than what was typed.
        String category = resolveDiscover(categoryToken);
        sendTo(server, uuid, Component.literal("Loading " + category + " palettes..."));

        Async.io("discover", () -> {
            try {
                // Only the first page of a discover category is requested.
                SearchResult r = ZalbenoApi.fetchDiscover(category, 1, SEARCH_PAGE_SIZE);
                if (r.palettes().isEmpty()) {
                    sendTo(server, uuid, Component.literal("Nothing in " + category + " right now."));
                    return;
                }
                sendTo(server, uuid, Component.literal(category + " palettes - click a line to load:"));
                for (PaletteSummary p : r.palettes()) sendTo(server, uuid, searchResultLine(p, uuid));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette discover failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette tags} -- the site's tag list as clickable search chips. */
    private static int tags(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Tags come from TagStore, so this command needs no network call and has no cooldown.
        List<String> all = TagStore.get();
        // An empty store is reported as not yet loaded, and the command returns 0.
        if (all.isEmpty()) {
            sendTo(server, uuid, Component.literal("Tag list isn't loaded yet - try again in a moment."));
            return 0;
        }
        sendTo(server, uuid, Component.literal("Palette tags (click one to search it):"));
        MutableComponent line = Component.literal("");
        int n = 0;
        for (String tag : all) {
            // n counts tags already added, so the separator goes only between chips on the same
            // line.
            if (n++ > 0) line.append(Component.literal(" "));
            line.append(actionChip("[" + tag + "]", "/palette search " + tag,
                "Search palettes tagged " + tag));
            // Lines are flushed every 8 chips. For example, 17 tags give lines of 8, 8 and 1.
            if (n % 8 == 0) { // wrap every 8 to keep chat lines sane
                sendTo(server, uuid, line);
                line = Component.literal("");
            }
        }
        // With a multiple of 8, such as 16, the last line was already sent, so no empty line
        // follows.
        if (n % 8 != 0) sendTo(server, uuid, line);
        return 1;
    }

    /** {@code /palette stats} -- this player's palette count, likes, and most liked palette. */
    private static int stats(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        String token = TokenStore.get(uuid);
        // Unlinked players are prompted to link before any cooldown is stamped.
        if (token == null) { promptLink(server, uuid); return 0; }
        long wait = onCooldown(uuid, "stats");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        Async.io("stats", () -> {
            try {
                // Likes received are summed over at most 60 of the player's palettes.
                SearchResult mine = ZalbenoApi.fetchMyPalettesPage(token, 1, 60);
                if (mine.statusCode() == 401) { expiredLink(server, uuid); return; }
                // A page size of 1 is enough, since only the total from this call is used.
                SearchResult likes = ZalbenoApi.fetchLikedPalettesPage(token, 1, 1);

                int totalLikes = 0;
                PaletteSummary best = null;
                for (PaletteSummary p : mine.palettes()) {
                    totalLikes += p.likeCount();
                    // The strict comparison keeps the earlier palette on ties.
                    if (best == null || p.likeCount() > best.likeCount()) best = p;
                }
                // The heading uses the best palette's author name, falling back to "you" when
                // there is none.
                String who = best != null && best.author() != null && !best.author().isBlank()
                    ? best.author() : "you";

                sendTo(server, uuid, Component.literal("Zalbeno stats for " + who)
                    .setStyle(Style.EMPTY.withColor(COL_LINK)));
                sendTo(server, uuid, Component.literal("  Palettes published: " + mine.total()));
                // The note appears only when the published total exceeds the listed page. For
                // example, a total of 75 with 60 listed reads "(across your latest 60)".
                sendTo(server, uuid, Component.literal("  Likes received: " + totalLikes
                    + (mine.total() > mine.palettes().size()
                        ? " (across your latest " + mine.palettes().size() + ")" : "")));
                sendTo(server, uuid, Component.literal("  Palettes you've liked: " + likes.total()));
                // The most-liked line is skipped when nothing has a like yet.
                if (best != null && best.likeCount() > 0) {
                    sendTo(server, uuid, Component.literal("  Most liked: #" + best.shortId() + " ")
                        .append(swatches(best.blocks(), uuid))
                        .append(Component.literal(" " + best.title() + " ("
                            + best.likeCount() + " \u2665) "))
                        .append(openLink(best.shortId(), "\u2197")));
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette stats failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette share <player> <#>} -- send a palette to another player. */
    private static int share(CommandSourceStack source, ServerPlayer target, int shortId) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // Sharing with yourself is refused before the cooldown is stamped.
        if (target.getUUID().equals(uuid)) {
            sendTo(server, uuid, Component.literal("That's you. Pick someone else to share with."));
            return 0;
        }
        long wait = onCooldown(uuid, "share");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }
        // Both names and the target UUID are captured here, on the command thread, for use in the
        // callback.
        String from = player.getGameProfile().name();
        String to = target.getGameProfile().name();
        UUID targetId = target.getUUID();

        Async.io("share", () -> {
            try {
                // The int id from the argument is sent as text, like the string-id commands.
                PaletteSummary p = ZalbenoApi.getPalette(String.valueOf(shortId));
                if (p == null) {
                    sendTo(server, uuid, Component.literal("Palette #" + shortId + " not found."));
                    return;
                }
                // Lines for the target go through sendTo with the target's UUID, so they are
                // dropped if the target has left.
                sendTo(server, targetId,
                    Component.literal(from + " shared a palette with you:")
                        .setStyle(Style.EMPTY.withColor(COL_LINK)));
                // The result line is built for the target's UUID, so its swatches follow the
                // target's client font support.
                sendTo(server, targetId, searchResultLine(p, targetId));
                sendTo(server, uuid,
                    Component.literal("Sent #" + p.shortId() + " to " + to + "."));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette share failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette book <id>} -- write the palette into a written book. */
    private static int book(CommandSourceStack source, String id) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        long wait = onCooldown(uuid, "book");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        Async.io("book", () -> {
            try {
                PaletteSummary p = ZalbenoApi.getPalette(id);
                if (p == null || p.blocks().isEmpty()) {
                    sendTo(server, uuid, Component.literal("Palette #" + id + " not found."));
                    return;
                }
                // Inventory changes run on the server thread with the player looked up again.
                server.execute(() -> {
                    ServerPlayer pl = server.getPlayerList().getPlayer(uuid);
                    if (pl == null) return;
                    ItemStack written = makeBook(p);
                    // If the inventory cannot take the book, it is dropped at the player instead.
                    if (!pl.getInventory().add(written)) pl.drop(written, false);
                    // Broadcasts the inventory change so the client shows the new book.
                    pl.inventoryMenu.broadcastChanges();
                    pl.sendSystemMessage(Component.literal("Wrote #" + p.shortId()
                        + " \"" + p.title() + "\" to a book."));
                });
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette book failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** Build a written book listing the palette's blocks, a few pages deep. */
    private static ItemStack makeBook(PaletteSummary p) {
        List<Filterable<Component>> pages = new ArrayList<>();
        // A missing or blank author falls back to a fixed name.
        String author = p.author() != null && !p.author().isBlank() ? p.author() : "Zalbeno";
        // The first page opens with the number and title, followed by a blank line.
        MutableComponent page = Component.literal("#" + p.shortId() + " " + p.title() + "\n\n");
        int onPage = 0;
        for (String b : p.blocks()) {
            // A new page starts after every 8 blocks. For example, 20 blocks fill pages of 8, 8
            // and 4.
            if (onPage == 8) { // ~8 blocks comfortably fill a 14-line page
                pages.add(Filterable.passThrough(page));
                page = Component.literal("");
                onPage = 0;
            }
            page.append(Component.literal("- " + b.replace('_', ' ') + "\n"));
            onPage++;
        }
        // The last page is always added, so a palette without blocks still yields a title-only
        // book.
        pages.add(Filterable.passThrough(page));

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // The title passes through trimTitle; the generation is 0.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
            Filterable.passThrough(trimTitle(p)), author, 0, pages, true));
        return book;
    }

    private static String trimTitle(PaletteSummary p) {
        String t = "#" + p.shortId() + " " + p.title();
        // Titles longer than 32 characters are cut to their first 32.
        return t.length() <= 32 ? t : t.substring(0, 32);
    }

    /** {@code /palette reload} -- re-read the config without a restart (ops). */
    private static int reload(CommandSourceStack source) {
        // Reload re-reads the config; requires predicates read it on every check, so enable flags
        // are consulted anew the next time a node is evaluated.
        ModConfig.reload();
        source.sendSuccess(() -> Component.literal(
            "Zalbeno config reloaded. Newly enabled commands appear after "
                + "a /reload or restart."), true);
        return 1;
    }

    /** {@code /palette like <id>} -- like (or unlike) a palette. */
    private static int like(CommandSourceStack source, int shortId) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        String token = TokenStore.get(uuid);
        // Liking needs a token; unlinked players are prompted and no cooldown is stamped.
        if (token == null) { promptLink(server, uuid); return 0; }
        long wait = onCooldown(uuid, "like");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        Async.io("like", () -> {
            try {
                LikeResult r = ZalbenoApi.likePalette(token, shortId);
                // On 200 the server's liked flag decides the wording, so the same command both
                // likes and unlikes.
                if (r.statusCode() == 200) {
                    // Singular wording only for exactly 1 like.
                    String suffix = r.likeCount() == 1 ? " (1 like) " : " (" + r.likeCount() + " likes) ";
                    MutableComponent m = Component.literal(
                        (r.liked() ? "\u2764 Liked" : "Unliked") + " #" + shortId + suffix)
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(r.liked() ? 0xFF5C8A : 0x999999)));
                    m.append(openLink(shortId, "\u2197"));
                    sendTo(server, uuid, m);
                } else if (r.statusCode() == 401 || r.statusCode() == 403) {
                    // Older stored tokens lack the scope like needs; point at a relink.
                    sendTo(server, uuid, Component.literal(
                        "Re-run /palette link to enable liking (your link predates this feature).")
                        .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/palette link"))
                            .withUnderlined(true)));
                } else if (r.statusCode() == 404) {
                    // 404 means the number does not match any palette.
                    sendTo(server, uuid, Component.literal("Palette #" + shortId + " doesn't exist."));
                } else {
                    // Any other status shows the server's message, or the HTTP code when there is
                    // none.
                    sendTo(server, uuid, Component.literal("Could not like: "
                        + (r.message() != null ? r.message() : "HTTP " + r.statusCode())));
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette like failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette gradient} with nothing else — blend the two held blocks. */
    private static int gradientFromHands(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        UUID uuid = player.getUUID();
        String main = BlockItems.toBlockId(player.getMainHandItem().getItem());
        String off = BlockItems.toBlockId(player.getOffhandItem().getItem());
        // Both hands must hold items that resolve to block ids.
        if (main == null || off == null) {
            sendTo(source.getServer(), uuid, Component.literal(
                "Hold a block in each hand (main + off-hand) to make a gradient between them."));
            return 0;
        }
        // Identical blocks are refused because a gradient needs two different ends.
        if (main.equals(off)) {
            sendTo(source.getServer(), uuid, Component.literal(
                "Both hands hold the same block - use two different blocks for a gradient."));
            return 0;
        }
        // Hands the two ids to gradient with the same default count of 6 as the two-argument form.
        return gradient(source, main, off, 6);
    }

    /** {@code /palette gradient <from> <to> [count]} -- blend between two blocks. */
    private static int gradient(CommandSourceStack source, String fromArg, String toArg, int count) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // "hand" resolves to the block the player actually holds.
        String from = resolveBlockArg(player, fromArg);
        String to = resolveBlockArg(player, toArg);
        // Only a blank argument or a hand keyword with no held block gives null; other ids are not
        // checked here, and the API rejects bad ones.
        if (from == null || to == null) {
            sendTo(server, uuid, Component.literal(
                "Use block ids or 'hand' for the held block, e.g. /palette gradient white_concrete blue_concrete."));
            return 0;
        }
        // The cooldown is stamped only after both ends resolve.
        long wait = onCooldown(uuid, "gradient");
        if (wait > 0) { sendTo(server, uuid, Component.literal(Messages.get("cooldown", wait))); return 0; }

        String token = TokenStore.get(uuid);
        sendTo(server, uuid, Component.literal("Generating a " + count + "-block gradient "
            + from.replace('_', ' ') + " -> " + to.replace('_', ' ') + "..."));
        Async.io("gradient", () -> {
            try {
                // count is 2 to 12 from the argument type, or 6 by default.
                PaletteSummary p = ZalbenoApi.generateGradient(token, from, to, count);
                if (p == null || p.blocks().isEmpty()) {
                    sendTo(server, uuid, Component.literal(
                        "Couldn't build that gradient - check both block ids are valid."));
                    return;
                }
                // A gradient loads through the normal hotbar path, with its own verb and an undo
                // snapshot.
                applyToHotbar(server, uuid, p, "Gradient");
            } catch (RateLimited rl) {
                sendTo(server, uuid, Component.literal(Messages.get("too_fast", rl.retryAfter)));
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette gradient failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    /** {@code /palette capture} -- hand out the Palette Scanner (region selector). */
    private static int captureWand(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        // CaptureWand.give is called with no cooldown or further checks here.
        CaptureWand.give(player);
        return 1;
    }

    /** {@code /palette capture pos1|pos2} -- set a selection corner where you stand. */
    private static int capturePos(CommandSourceStack source, boolean first) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        // The corner is the block position at the player's feet; true selects the first corner.
        CaptureWand.setCorner(player, player.blockPosition(), first);
        return 1;
    }

    /** {@code /palette capture publish "<title>" [tags]} -- publish the selection's top blocks. */
    private static int capturePublish(CommandSourceStack source, String title, List<String> tags) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        // A selection with no blocks gets the selection hint; any other list goes to the shared
        // publish path.
        List<String> blocks = CaptureWand.topBlocksInSelection(player);
        if (blocks.isEmpty()) {
            sendTo(source.getServer(), player.getUUID(), Component.literal(
                "Select two corners with the Palette Scanner first, then run "
                    + "/palette capture publish \"<title>\"."));
            return 0;
        }
        // The description is empty because capture publish has no description argument.
        return publish(source, title, tags, "", blocks);
    }

    /** {@code /palette capture clear} -- drop the current selection. */
    private static int captureClear(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        CaptureWand.clearSelection(player);
        return 1;
    }

    /** A command-arg block reference: {@code hand}/{@code offhand} become the held block. */
    private static String resolveBlockArg(ServerPlayer player, String arg) {
        // Null or blank input returns null, which gradient reports as a usage hint.
        if (arg == null || arg.isBlank()) return null;
        // "hand" and "offhand" match in any case, and "off" is also accepted although it is not
        // suggested.
        if (arg.equalsIgnoreCase("hand")) return BlockItems.toBlockId(player.getMainHandItem().getItem());
        if (arg.equalsIgnoreCase("offhand") || arg.equalsIgnoreCase("off")) {
            return BlockItems.toBlockId(player.getOffhandItem().getItem());
        }
        String id = arg.toLowerCase();
        // Ids are lower-cased and lose a leading "minecraft:" prefix; anything else is returned as
        // given.
        if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
        return id;
    }

    private static void promptLink(MinecraftServer server, UUID uuid) {
        // The whole line is one click target that runs the link command.
        sendTo(server, uuid, Component.literal(Messages.get("link_prompt"))
            .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/palette link"))
                .withUnderlined(true)));
    }

    /** A one-line summary (hover to decode, click to load) -- shared by search and mine. */
    private static MutableComponent searchResultLine(PaletteSummary p, UUID viewer) {
        // The author is appended only when present and not blank.
        String by = p.author() != null && !p.author().isBlank() ? " by " + p.author() : "";
        MutableComponent line = Component.literal("> #" + p.shortId() + " ")
            .append(swatches(p.blocks(), viewer))
            .append(Component.literal(" " + p.title() + by))
            .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/palette get " + p.shortId())));
        // The trailing arrow is appended after the line style is set and carries its own click
        // event, so it opens the page rather than running get.
        line.append(Component.literal(" "))
            .append(openLink(p.shortId(), "\u2197"));
        return line;
    }

    /** {@code /palette publish <title> [tags] [description]} -- publish the hotbar. */
    private static int publish(CommandSourceStack source, String title, List<String> tags,
                               String description) {
        // A null block list selects the hotbar.
        return publish(source, title, tags, description, null);
    }

    /**
     * Shared publish path. {@code explicitBlocks == null} publishes the hotbar
     * (the {@code /palette publish} behaviour); a non-null list -- the zone
     * scanner's top blocks -- is published instead. Everything downstream --
     * auth, validation, limits, duplicate rules -- is identical either way.
     */
    private static int publish(CommandSourceStack source, String title, List<String> tags,
                               String description, List<String> explicitBlocks) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();

        // The link check comes first, so unlinked players hear about linking before any title or
        // hotbar problem.
        String token = TokenStore.get(uuid);
        if (token == null) {
            MutableComponent m = Component.literal("Link your account first - click to run /palette link")
                .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/palette link"))
                    .withUnderlined(true));
            sendTo(server, uuid, m);
            return 0;
        }

        // Titles must be 5-80 characters; underscores become spaces.
        String pubTitle = title.trim().replace('_', ' ');
        // The length is checked after trimming and turning underscores into spaces. For example, "
        // My_Hut " becomes "My Hut" with a length of 6 and passes.
        if (pubTitle.length() < 5 || pubTitle.length() > 80) {
            sendTo(server, uuid, Component.literal(
                "Title must be 5-80 characters (yours is " + pubTitle.length() + "). "
                    + "For a title with spaces, wrap it in quotes: /palette publish \"My Palette\""));
            return 0;
        }

        String desc = description == null ? "" : description.trim();
        // A null description counts as empty, and the 200-character limit applies after trimming.
        if (desc.length() > 200) {
            sendTo(server, uuid, Component.literal("Description must be 200 characters or fewer"
                + " (yours is " + desc.length() + ")."));
            return 0;
        }

        // The hotbar is read here, on the command thread, before any async work.
        List<String> blocks = explicitBlocks != null ? explicitBlocks : collectHotbarBlocks(player);
        // Fewer than 2 distinct blocks fails with wording that depends on where the blocks came
        // from.
        if (blocks.size() < 2) {
            sendTo(server, uuid, Component.literal(explicitBlocks != null
                ? "That selection doesn't have 2 different placed blocks to publish."
                : "Put at least 2 different blocks in your hotbar, then run /palette publish <title>."));
            return 0;
        }
        // One publish in flight per player.
        if (publishing.contains(uuid)) {
            // A second publish while one is running is refused without stamping the cooldown.
            sendTo(server, uuid, Component.literal("Still publishing your last palette - hold on."));
            return 0;
        }
        // The cooldown is stamped only after every validation has passed, so a rejected title does
        // not use it up.
        long publishWait = onCooldown(uuid, "publish");
        if (publishWait > 0) {
            sendTo(server, uuid, Component.literal(Messages.get("cooldown", publishWait)));
            return 0;
        }
        // The marker is set just before the async work, and the finally below clears it whatever
        // the outcome.
        publishing.add(uuid);

        // The origin records whether the command came from a dedicated server or from
        // singleplayer.
        String origin = server.isDedicatedServer() ? "mod-server" : "mod-singleplayer";
        sendTo(server, uuid, Component.literal("Publishing \"" + pubTitle + "\""
            + (tags.isEmpty() ? "" : " [" + String.join(", ", tags) + "]") + "..."));
        Async.io("publish", () -> {
            try {
                PublishResult r = ZalbenoApi.publishPalette(token, pubTitle, blocks, tags, desc, origin);

                // Success requires both 201 and a returned id.
                if (r.statusCode() == 201 && r.shortId() != null) {
                    // The cached palette list is now stale, so tab completion will have to refetch
                    // it.
                    MyPalettesStore.invalidate(uuid); // the cached list is now stale
                    // The server's title wins over the local one when it is returned.
                    sendTo(server, uuid, resultLine("Published", r.shortId(),
                        r.title() != null ? r.title() : pubTitle, r.author(), blocks, uuid));
                } else if (r.statusCode() == 401) {
                    expiredLink(server, uuid);
                } else if ("DUPLICATE".equals(r.error())) {
                    MutableComponent m = Component.literal(
                        (r.message() != null ? r.message() : "You already published this palette.") + " ");
                    if (r.shortId() != null) m.append(openLink(r.shortId(), "\u2197"));
                    sendTo(server, uuid, m);
                } else {
                    // The message falls back from the server's message to its error code to the
                    // bare HTTP status.
                    String msg = r.message() != null ? r.message()
                        : r.error() != null ? r.error() : "HTTP " + r.statusCode();
                    sendTo(server, uuid, Component.literal("Could not publish: " + msg));
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette publish failed", e);
                sendTo(server, uuid, unreachable());
            } finally {
                // Runs even after an exception, so a failed publish never leaves the player locked
                // out of publishing.
                publishing.remove(uuid);
            }
        });
        return 1;
    }

    /** {@code /palette update <id>} -- replace a palette you own with the current hotbar. */
    private static int update(CommandSourceStack source, int shortId) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();

        String token = TokenStore.get(uuid);
        if (token == null) {
            MutableComponent m = Component.literal("Link your account first - click to run /palette link")
                .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/palette link"))
                    .withUnderlined(true));
            sendTo(server, uuid, m);
            return 0;
        }

        // update always publishes the current hotbar, read here on the command thread.
        List<String> blocks = collectHotbarBlocks(player);
        if (blocks.size() < 2) {
            sendTo(server, uuid, Component.literal("Put at least 2 different blocks in your hotbar, "
                + "then run /palette update <#>."));
            return 0;
        }

        // update applies no local cooldown and uses no in-flight guard.
        sendTo(server, uuid, Component.literal("Updating palette #" + shortId + " with your hotbar..."));
        Async.io("update", () -> {
            try {
                PublishResult r = ZalbenoApi.updatePalette(token, shortId, blocks);
                // Success here is 200, unlike publish's 201.
                if (r.statusCode() == 200 && r.shortId() != null) {
                    MyPalettesStore.invalidate(uuid); // the cached list is now stale
                    sendTo(server, uuid, resultLine("Updated", r.shortId(),
                        r.title() != null ? r.title() : "#" + r.shortId(), r.author(), blocks, uuid));
                } else if (r.statusCode() == 401) {
                    expiredLink(server, uuid);
                } else if (r.statusCode() == 403 || r.statusCode() == 404) {
                    sendTo(server, uuid, Component.literal(
                        "Palette #" + shortId + " isn't yours or doesn't exist."));
                } else {
                    String msg = r.message() != null ? r.message()
                        : r.error() != null ? r.error() : "HTTP " + r.statusCode();
                    sendTo(server, uuid, Component.literal("Could not update: " + msg));
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Palette update failed", e);
                sendTo(server, uuid, unreachable());
            }
        });
        return 1;
    }

    // ---- helpers ------------------------------------------------------------

    /** Command ran from console or a command block -- there is no hotbar. */
    private static int notPlayer(CommandSourceStack source) {
        // Used by every player-only command; the failure text comes from Messages.
        source.sendFailure(Component.literal(Messages.get("not_player")));
        return 0;
    }

    /** {@code /palette support} -- a link to the site's supporter page. */
    private static int support(CommandSourceStack source) {
        // The link is built from the configured site base, so it follows any site override in
        // config.
        String url = ZalbenoConfig.siteBase() + "/supporter";
        source.sendSuccess(() -> Component.literal(
            "Zalbeno is free and ad-free - supporters keep it running and unlock perks."), false);
        // The URL is shown on hover and opened on click.
        source.sendSuccess(() -> Component.literal("\u2764 Support Zalbeno")
            .setStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(0xFF5C8A)).withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url)))), false);
        return 1;
    }

    /**
     * {@code /palette help} -- every command at a glance. Each row is clickable:
     * it fills the chat box with that command so you only type the arguments
     * (the {@code <...>} part is stripped before suggesting).
     */
    private static int help(CommandSourceStack source) {
        // help, support and reload do not require a player, so they also work from the console.
        source.sendSuccess(() -> Component.literal(
            "Zalbeno - browse, generate & publish block palettes (zalbeno.com):"), false);
        helpLine(source, "/palette search <query>",    "find palettes by name, tag, creator or #id");
        helpLine(source, "/palette discover [category]", "featured, trending, popularWeek or recentlyLoved");
        helpLine(source, "/palette get <#>",           "load a palette into your hotbar");
        helpLine(source, "/palette info <#>",          "read a palette without touching your hotbar");
        helpLine(source, "/palette undo",              "put your hotbar back after a load");
        helpLine(source, "/palette build <#> [wall]",  "preview a palette in the world (auto-clears)");
        helpLine(source, "/palette clear",             "remove your in-world preview now");
        helpLine(source, "/palette generate [color]",  "generate a new palette (optionally from a colour)");
        helpLine(source, "/palette generate hand",     "generate from the block you're holding");
        helpLine(source, "/palette gradient [from] [to]", "gradient between two blocks (no args = main + off-hand)");
        helpLine(source, "/palette capture",           "get the Palette Scanner: select two corners, the top blocks load to your hotbar");
        helpLine(source, "/palette capture pos1|pos2", "set a selection corner where you stand");
        helpLine(source, "/palette roll",              "generate a random palette");
        helpLine(source, "/palette browse <top|new|old>", "browse palettes by sort");
        helpLine(source, "/palette mine",              "browse your own palettes");
        helpLine(source, "/palette liked",             "browse palettes you've liked");
        helpLine(source, "/palette stats",             "your palette count, likes and top palette");
        helpLine(source, "/palette tags",              "list the site's tags");
        helpLine(source, "/palette share <player> <#>", "send a palette to someone on this server");
        helpLine(source, "/palette book <#>",           "write a palette into a book you can carry");
        helpLine(source, "/palette analyze [#]",        "colour-theory read of your hotbar (or a saved palette)");
        helpLine(source, "/palette like <#>",          "like / unlike a palette");
        helpLine(source, "/palette publish <title> [tags] [desc]", "publish your hotbar as a new palette");
        helpLine(source, "/palette update <#>",        "update one of your palettes with your hotbar");
        helpLine(source, "/palette link",              "connect your Zalbeno account");
        helpLine(source, "/palette support",           "support Zalbeno (keep it free & ad-free)");
        source.sendSuccess(() -> Component.literal(
            "Tip: /zalbeno works too, and click a command above to fill it in.")
            .setStyle(Style.EMPTY.withColor(COL_DIM)), false);
        return 1;
    }

    /**
     * The regex drops everything from the first whitespace before a "<" or "[" onward. For
     * example, "/palette build <#> [wall]" becomes "/palette build", and the click then suggests
     * "/palette build " for the player to finish.
     */
    private static void helpLine(CommandSourceStack source, String cmd, String desc) {
        // Click -> suggest the bare command so the player fills in the <args>.
        String base = cmd.replaceAll("\\s*[<\\[].*$", "").trim();
        // SuggestCommand fills the chat box without running anything.
        MutableComponent c = Component.literal(cmd).setStyle(Style.EMPTY
            .withColor(COL_LINK)
            .withClickEvent(new ClickEvent.SuggestCommand(base + " "))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to fill in chat"))))
            .append(Component.literal("  " + desc)
                .setStyle(Style.EMPTY.withColor(COL_DIM)));
        // The same prebuilt component is returned by the supplier each time.
        source.sendSuccess(() -> c, false);
    }

    /** Parse a comma/space separated tag argument into lowercase, deduplicated tags. */
    private static List<String> parseTags(String raw) {
        // A null argument gives an empty list, the same as publishing without tags.
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // Lower-cased and split on any mix of commas and whitespace. For example, "Castle,
        // medieval castle" yields castle and medieval.
        for (String t : raw.toLowerCase().split("[,\\s]+")) {
            String tag = t.trim();
            if (!tag.isEmpty() && !out.contains(tag)) out.add(tag);
        }
        return out;
    }

    private static Component unreachable() {
        // The message includes the configured API base so server owners can see where requests
        // went.
        return Component.literal(Messages.get("unreachable",
            ZalbenoConfig.apiBase()));
    }

    private static MutableComponent resultLine(String verb, int shortId, String title,
                                               String author, List<String> blocks, UUID viewer) {
        // The same layout serves publish and update: verb, number, swatches, title, optional
        // author and a page link.
        MutableComponent line = Component.literal(verb + " #" + shortId + " ")
            .append(swatches(blocks, viewer))
            .append(Component.literal(" " + title
                + (author != null && !author.isBlank() ? " by " + author : "") + " "));
        line.append(openLink(shortId, "\u2197"));
        return line;
    }

    /** A "open the palette page in your browser" click chip. */
    private static MutableComponent openLink(int shortId, String label) {
        // The page URL comes from the site base and the numeric id.
        String url = ZalbenoConfig.siteBase() + "/palette/" + shortId;
        return Component.literal(label).setStyle(Style.EMPTY
            .withColor(COL_LINK).withUnderlined(true)
            .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open palette page"))));
    }

    /** The mod's bundled block-sprite font (assets/zalbeno/font/blocks.json). */
    private static final FontDescription BLOCK_FONT =
        new FontDescription.Resource(Identifier.fromNamespaceAndPath("zalbeno", "blocks"));
    /** First main-inventory slot; slots 0-8 are the hotbar. */
    private static final int MAIN_INVENTORY_START = 9;

    /** The block's texture as a glyph in the block font, or {@code null} when the font has none for it. */
    private static Character blockGlyph(String blockId) {
        // Goes from block id to texture to glyph; a null result makes swatches fall back to a
        // coloured square.
        return BlockGlyphs.forTexture(BlockTextures.textureOf(blockId));
    }

    /**
     * A hoverable row of block swatches: a coloured square per block, or the
     * block's own texture tile from the block font when enabled in config and the
     * viewer's client has the font (see {@link ClientHelloPayload}). Clicking copies the hex.
     */
    private static MutableComponent swatches(List<String> blockIds, UUID viewer) {
        // Textures need a viewer UUID, the chatBlockTextures config flag, and a client that
        // reported the block font.
        boolean textured = viewer != null && ModConfig.get().chatBlockTextures
            && ClientHelloPayload.hasBlockFont(viewer);
        MutableComponent row = Component.literal("");
        for (String id : blockIds) {
            int rgb = BlockColors.colorOf(id, SWATCH_FALLBACK);
            // Alpha bits are masked off before formatting, so the fallback 0x9E9E9E reads
            // "#9E9E9E".
            String hex = "#" + String.format("%06X", rgb & 0xFFFFFF);
            String hover = id.replace('_', ' ') + " " + hex + "\nClick to copy the hex";
            Style style = Style.EMPTY
                .withClickEvent(new ClickEvent.CopyToClipboard(hex))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover)));
            // Glyphs are looked up only when texturing is on.
            Character glyph = textured ? blockGlyph(id) : null;
            if (glyph != null) {
                // The tile keeps the hover and copy click from the shared style, while the font,
                // white colour and shadow are changed.
                row.append(Component.literal(String.valueOf(glyph)).setStyle(
                    style.withFont(BLOCK_FONT)
                        .withColor(TextColor.fromRgb(0xFFFFFF)) // tile keeps its own colours
                        .withShadowColor(0)));                  // no drop shadow
            } else {
                // Without a glyph, a solid block character tinted with the block's colour is used.
                row.append(Component.literal("\u2588").setStyle(style.withColor(TextColor.fromRgb(rgb))));
            }
        }
        return row;
    }

    /** A clickable verb as a bracketed chat chip. */
    private static MutableComponent actionChip(String label, String command, String tooltip) {
        // Unlike the other link chips, action chips are not underlined.
        return Component.literal(label).setStyle(Style.EMPTY
            .withColor(COL_LINK)
            .withClickEvent(new ClickEvent.RunCommand(command))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(tooltip))));
    }

    /**
     * Server said our token is dead: drop it and tell the player, pointing at the
     * click-to-relink chip.
     */
    private static void expiredLink(MinecraftServer server, UUID uuid) {
        // The token is removed before the client sync, so the client is told the player is no
        // longer linked.
        TokenStore.remove(uuid);
        syncToken(server, uuid); // tell the client mod too
        sendTo(server, uuid, Component.literal(Messages.get("link_expired"))
            .setStyle(Style.EMPTY
                .withClickEvent(new ClickEvent.RunCommand("/palette link"))
                .withUnderlined(true)));
    }

    /** Push the player's current link token state to their client, on the server thread. */
    private static void syncToken(MinecraftServer server, UUID uuid) {
        // Player lookup and sending happen on the server thread; players who have left are
        // skipped.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) LinkTokenPayload.syncTo(p);
        });
    }

    /** A joining player's palette-of-the-day line, gated by config. */
    public static void greet(ServerPlayer player) {
        // With the config flag off, nothing is fetched.
        if (!ModConfig.get().paletteOfTheDay) return;
        MinecraftServer server = player.level().getServer();
        // A player without a server is skipped.
        if (server == null) return;
        UUID uuid = player.getUUID();
        Async.io("palette-of-the-day", () -> {
            try {
                // Only the first featured palette is requested.
                SearchResult r = ZalbenoApi.fetchDiscover("featured", 1, 1);
                if (r.palettes().isEmpty()) return;
                PaletteSummary p = r.palettes().get(0);
                sendTo(server, uuid, Component.literal("Palette of the day:")
                    .setStyle(Style.EMPTY.withColor(COL_LINK)));
                sendTo(server, uuid, searchResultLine(p, uuid));
            } catch (Exception e) {
                // Failures here are only logged; the joining player sees nothing.
                ZalbenoMod.LOGGER.warn("Palette of the day failed", e);
            }
        });
    }

    /** Slot-ordered, de-duplicated block ids currently in the player's hotbar (slots 0-8). */
    private static List<String> collectHotbarBlocks(ServerPlayer player) {
        List<String> blocks = new ArrayList<>();
        // Slots 0 to 8 are read in order, so the result follows hotbar order.
        for (int i = 0; i <= 8; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            String id = BlockItems.toBlockId(stack.getItem());
            // Items without a block id and repeats are skipped. For example, stone, a sword, stone
            // and dirt give [stone, dirt].
            if (id != null && !blocks.contains(id)) blocks.add(id);
        }
        return blocks;
    }

    /**
     * Fill the hotbar (slots 0-8) with a palette's blocks.
     *
     * <p>Displaced slot contents are rescued into the player's main inventory and
     * recorded for {@code /palette undo}; only a genuinely full inventory drops
     * items on the ground. An undo entry is only written when the hotbar was
     * touched, so a load that went elsewhere can't wipe an earlier, still-undoable one.
     */
    static void applyToHotbar(MinecraftServer server, UUID uuid, PaletteSummary p, String verb) {
        // Public loads do not preserve the selected slot.
        applyToHotbar(server, uuid, p, verb, false);
    }

    /**
     * @param preserveSelected keep the currently-selected hotbar slot's contents
     *        untouched (used by {@code /palette generate hand}: the builder's held
     *        tool survives). The palette skips that slot.
     */
    private static void applyToHotbar(MinecraftServer server, UUID uuid,
                                      PaletteSummary p, String verb, boolean preserveSelected) {
        // Everything below runs on the server thread with the player looked up again by UUID.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) return;

            // Creative players get full stacks of 64, others get 1 of each.
            boolean creative = player.gameMode().isCreative();
            List<Item> items = new ArrayList<>();
            for (String blockId : p.blocks()) {
                // Ids with no item are dropped, so items can be shorter than the palette's block
                // list.
                Item item = BlockItems.toItem(blockId);
                if (item != null) items.add(item);
            }

            // Capture the hotbar first so /palette undo can restore it.
            List<ItemStack> before = new ArrayList<>();
            // Copies are taken so later edits to the live stacks do not change the snapshot.
            for (int i = 0; i <= 8; i++) before.add(player.getInventory().getItem(i).copy());
            List<ItemStack> rescued = new ArrayList<>(); // stacks moved to the inventory, for undo

            String name = p.shortId() > 0 ? "\"" + p.title() + "\"" : "a palette";
            boolean touchedHotbar = false;
            MutableComponent header;

            // Up to 9 items go straight into the hotbar; more go into a shulker box.
            if (items.size() <= 9) {
                // The selected slot, when preserved, is skipped outright: palette
                // colours fill the remaining slots in order, never clobbering
                // whatever the builder is holding.
                int selected = player.getInventory().getSelectedSlot();
                int slot = 0;
                for (Item item : items) {
                    // The selected slot is stepped over. For example, with slot 2 selected and 6
                    // items, the items land in slots 0, 1, 3, 4, 5 and 6.
                    if (preserveSelected && slot == selected) slot++;
                    // With the selected slot preserved, only 8 slots are free, so a ninth item is
                    // left out.
                    if (slot > 8) break; // a 9th colour can't fit beside a held tool
                    // putInHotbar moves each slot's previous contents into the main inventory and
                    // records them for undo.
                    putInHotbar(player, slot, new ItemStack(item, creative ? 64 : 1), before, rescued);
                    slot++;
                }
                // The header reports items.size(), the count of ids that resolved to items.
                header = Component.literal(verb + " " + name + " (" + items.size() + " blocks) ");
                // The hotbar path always counts as touching the hotbar, so it always writes an
                // undo entry.
                touchedHotbar = true;
            } else {
                // >9 blocks: pack them into a shulker box.
                ItemStack box = makeShulkerBox(items, creative ? 64 : 1);
                // The box goes into the inventory if there is room; otherwise it replaces hotbar
                // slot 0.
                if (!player.getInventory().add(box)) {
                    // Inventory full: the box takes hotbar slot 0.
                    putInHotbar(player, 0, box, before, rescued);
                    touchedHotbar = true;
                }
                header = Component.literal(verb + " " + name + " into a shulker box (" + items.size() + " blocks) ");
            }
            // An undo entry is written only when the hotbar changed, so a box that went into the
            // inventory keeps any earlier undo intact.
            if (touchedHotbar) hotbarUndo.put(uuid, new HotbarUndo(before, rescued));
            // Without this broadcast the client would not see the new hotbar.
            player.inventoryMenu.broadcastChanges(); // sync hotbar to the client so it shows

            // Let the client mod know which palette was loaded.
            LoadedPalettePayload.sendTo(player,
                p.shortId() > 0 ? p.title() : "Palette", p.blocks());

            // Swatches show the palette's full block list, including any ids that had no item.
            MutableComponent msg = header.append(swatches(p.blocks(), uuid));
            // Custom lists (shortId 0 or less) get a publish chip, which suggests the publish
            // command instead of linking a page.
            if (p.shortId() <= 0) {
                // no id to link -- offer to publish instead.
                msg.append(Component.literal(" "))
                    .append(Component.literal("\u1be4").setStyle(Style.EMPTY
                        .withColor(COL_LINK)
                        .withClickEvent(new ClickEvent.SuggestCommand("/palette publish "))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Publish this palette")))));
            }
            player.sendSystemMessage(msg);
            // Published palettes get a credit line with the author, if any, and a page link.
            if (p.shortId() > 0) {
                MutableComponent credit = Component.literal("");
                if (p.author() != null && !p.author().isBlank())
                    credit.append(Component.literal("by " + p.author() + "  "));
                credit.append(openLink(p.shortId(), "[open palette page]"));
                player.sendSystemMessage(credit);
            }
            // The undo hint appears only when something was moved out of the hotbar.
            if (!rescued.isEmpty()) {
                player.sendSystemMessage(Component.literal("Moved " + rescued.size()
                    + " item stack" + (rescued.size() == 1 ? "" : "s")
                    + " out of your hotbar into your inventory - ")
                    .setStyle(Style.EMPTY.withColor(COL_DIM))
                    .append(Component.literal("undo").setStyle(Style.EMPTY
                        .withColor(COL_LINK).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/palette undo"))
                        .withHoverEvent(new HoverEvent.ShowText(
                            Component.literal("Put your hotbar back the way it was")))))
                    );
            }
        });
    }

    /**
     * Place {@code stack} in a hotbar {@code slot}. The displaced stack is
     * rescued into the main inventory (and counted in {@code rescued} for undo);
     * only if the inventory is truly full does the rest drop on the ground, and
     * then it leaves {@code before} too, so undo doesn't hand it back a second time.
     */
    private static void putInHotbar(ServerPlayer player, int slot, ItemStack stack,
                                    List<ItemStack> before, List<ItemStack> rescued) {
        // The reference to the old stack is taken before setItem replaces it, so it still points
        // at the displaced items.
        ItemStack displaced = player.getInventory().getItem(slot);
        player.getInventory().setItem(slot, stack);
        // Empty slots need no rescue, so nothing is added to rescued for them.
        if (displaced.isEmpty()) return;
        // Copied first because moveToMainInventory shrinks the stack it is given.
        ItemStack moved = displaced.copy();
        // If only part fits, the rest is dropped. For example, 64 displaced stone with room for 40
        // leaves 24: moved shrinks to 40, the slot's before copy shrinks to 40, and 24 are
        // dropped.
        if (!moveToMainInventory(player, displaced)) {
            moved.shrink(displaced.getCount());
            // Shrinking the snapshot keeps undo from restoring items that were dropped on the
            // ground.
            before.get(slot).shrink(displaced.getCount());
            player.drop(displaced, false);
        }
        // Only the part that reached the inventory is recorded, and a fully dropped stack adds
        // nothing.
        if (!moved.isEmpty()) rescued.add(moved);
    }

    /** Merge {@code stack} into the main inventory (slots 9+), then place any remainder. */
    private static boolean moveToMainInventory(ServerPlayer player, ItemStack stack) {
        // Both passes cover only the main inventory from slot 9 up to INVENTORY_SIZE, never the
        // hotbar.
        Inventory inv = player.getInventory();
        // The first pass tops up matching stacks, each up to the lower of the item's and the
        // inventory's stack limit.
        for (int i = MAIN_INVENTORY_START; i < Inventory.INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                // Room can be zero or less for a full stack, and the move > 0 guard skips such
                // stacks.
                int room = Math.min(slot.getMaxStackSize(), inv.getMaxStackSize()) - slot.getCount();
                int move = Math.min(room, stack.getCount());
                if (move > 0) { slot.grow(move); stack.shrink(move); }
            }
        }
        // The second pass puts whatever is left into the first empty slot as a single copy.
        for (int i = MAIN_INVENTORY_START; i < Inventory.INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (inv.getItem(i).isEmpty()) {
                inv.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        // True only when the whole stack found room; the caller drops any remainder.
        return stack.isEmpty();
    }

    /** Pack up to 27 block items (one stack each) into a shulker box item. */
    private static ItemStack makeShulkerBox(List<Item> items, int per) {
        List<ItemStack> contents = new ArrayList<>();
        for (Item item : items) {
            // Items beyond 27 are left out of the box.
            if (contents.size() >= 27) break; // a shulker only holds 27 slots
            contents.add(new ItemStack(item, per));
        }
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        // The list is stored as the box's container contents, in order.
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        return box;
    }

    /**
     * {@code /palette undo} -- put the hotbar back the way it was before the last
     * palette load, and hand back any items that load moved out of the hotbar.
     * Undo records live in memory only.
     */
    private static int undo(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return notPlayer(source);
        MinecraftServer server = source.getServer();
        UUID uuid = player.getUUID();
        // The entry is removed here, on the command thread, so a second undo finds nothing even
        // before the restore runs.
        HotbarUndo undo = hotbarUndo.remove(uuid);
        if (undo == null) {
            sendTo(server, uuid, Component.literal("Nothing to undo - load a palette first."));
            return 0;
        }
        server.execute(() -> {
            // Take back the stacks the load rescued into the inventory...
            for (ItemStack stack : undo.rescued()) takeFromInventory(player, stack);
            // ...then restore the hotbar, returning whatever the load left there to the main inventory.
            for (int i = 0; i <= 8; i++) {
                // The current stack is read before setItem so it can be handed back if it differs
                // from the snapshot.
                ItemStack current = player.getInventory().getItem(i);
                // Each slot gets a copy, leaving the snapshot itself unchanged.
                player.getInventory().setItem(i, undo.before().get(i).copy());
                // Stacks equal to the snapshot are not moved, so a slot the load never changed is
                // not doubled.
                if (!current.isEmpty() && !ItemStack.matches(current, undo.before().get(i))
                        && !moveToMainInventory(player, current)) {
                    player.drop(current, false); // genuinely full -> the only drop
                }
            }
            // Broadcasts the inventory change so the client shows the restored hotbar.
            player.inventoryMenu.broadcastChanges();
            player.sendSystemMessage(Component.literal("Hotbar restored."));
        });
        return 1;
    }

    /** Remove up to {@code want}'s count of matching items from the main inventory. */
    private static void takeFromInventory(ServerPlayer player, ItemStack want) {
        // Takes up to the recorded count; if the player has since used or moved those items, fewer
        // are taken back.
        int remaining = want.getCount();
        Inventory inv = player.getInventory();
        for (int i = MAIN_INVENTORY_START; i < Inventory.INVENTORY_SIZE && remaining > 0; i++) {
            ItemStack slot = inv.getItem(i);
            // Only stacks with the same item and components match, so other look-alike stacks are
            // left alone.
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, want)) {
                int take = Math.min(remaining, slot.getCount());
                slot.shrink(take);
                remaining -= take;
                // An emptied slot is reset to the EMPTY stack.
                if (slot.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /** Send a line to a player by UUID, hopping to the server thread. */
    static void sendTo(MinecraftServer server, UUID uuid, Component msg) {
        // Every message from async work comes through here, so chat is sent only on the server
        // thread.
        server.execute(() -> {
            // If the player has left, the message is silently dropped.
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) p.sendSystemMessage(msg);
        });
    }
}
