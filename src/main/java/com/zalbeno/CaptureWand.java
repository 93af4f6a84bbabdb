package com.zalbeno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Capture by demonstration: the "Palette Scanner" is any {@code minecraft:brush}
 * named exactly {@link #WAND_NAME}. Left-click sets corner 1, right-click
 * corner 2; once both are set, the most-used blocks in the box load into the
 * player's hotbar.
 */
public final class CaptureWand {

    private CaptureWand() {}

    /**
     * Matched exactly against the plain name text; any brush renamed to this counts as a wand.
     */
    static final String WAND_NAME = "Palette Scanner";

    // Number of most-used blocks loaded into the hotbar.
    private static final int PALETTE_SIZE = 6;

    // -------------------------------------------------------------------------
    // Clients that registered the capture_selection channel render the
    // selection themselves; everyone else gets particle outlines.
    // -------------------------------------------------------------------------

    /** Redraw the particle outline this often (ticks) while a wand is held. */
    private static final int OUTLINE_PERIOD_TICKS = 5;

    /** Approximate particle budget for one outline. */
    private static final int MAX_OUTLINE_POINTS = 400;

    private static final int OUTLINE_COLOR = 0x4DA6FF;

    private static final int GRAY = 0x999999;

    /** Natural terrain and plants, never counted in a capture. */
    private static final Set<String> CAPTURE_IGNORED = Set.of(
            // Terrain ground cover: not "designed", never what actually got built with.
            "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "mud",
            "clay", "stone", "deepslate", "tuff", "granite", "diorite", "andesite", "calcite",
            "gravel", "sand", "red_sand", "netherrack", "soul_sand", "soul_soil", "end_stone",
            "bedrock", "snow", "ice", "short_grass", "tall_grass", "fern", "large_fern",
            "seagrass", "tall_seagrass", "kelp", "kelp_plant", "bamboo", "sugar_cane",
            "cactus", "vine", "glow_lichen", "lily_pad", "dead_bush", "sweet_berry_bush",
            "brown_mushroom", "red_mushroom", "pointed_dripstone", "dripstone_block");

    /** Per-player selection; corners may individually be set or not. */
    private record Selection(ServerLevel level, BlockPos pos1, BlockPos pos2) {}

    /**
     * Keyed by player UUID; entries go on disconnect or clearSelection.
     */
    private static final Map<UUID, Selection> selections = new ConcurrentHashMap<>();

    /** The wand's reserved hotbar slot. */
    private static final int WAND_SLOT = 8; // hotbar index 8

    /** Wire the use/attack hooks and the outline tick. */
    public static void register() {
        // Left-click = corner 1.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> {
            // Client-side and off-hand calls pass through, so each click sets a corner once, on
            // the server.
            if (level.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            // Anything but an enabled, permitted wand passes through, so ordinary clicks behave as
            // usual.
            if (!(player instanceof ServerPlayer sp) || !isWand(sp.getMainHandItem()) || !mayUse(sp))
                return InteractionResult.PASS;
            setCorner(sp, pos, true);
            // Returning SUCCESS stops further processing of this click.
            return InteractionResult.SUCCESS;
        });

        // Right-click = corner 2.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Same filtering as the left-click hook.
            if (level.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer sp) || !isWand(sp.getMainHandItem()) || !mayUse(sp))
                return InteractionResult.PASS;
            setCorner(sp, hit.getBlockPos(), false);
            // Returning SUCCESS stops further processing of this click.
            return InteractionResult.SUCCESS;
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every 5th tick: at 20 ticks per second, four redraws a second.
            if (server.getTickCount() % OUTLINE_PERIOD_TICKS != 0) return;

            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                Selection sel = selections.get(p.getUUID());
                // A selection in another dimension stays stored but isn't drawn while the player
                // is elsewhere.
                if (sel == null || sel.level != p.level()) continue;
                // These clients draw the box from CaptureSelectionPayload themselves.
                if (ServerPlayNetworking.canSend(p, CaptureSelectionPayload.TYPE)) continue;
                // Either hand shows the outline, though corners need the wand in the main hand.
                if (!isWand(p.getMainHandItem()) && !isWand(p.getOffhandItem())) continue;

                drawOutline(sel);
            }
        });

        // Drop selections on disconnect so the map never holds stale entries.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                selections.remove(handler.player.getUUID()));
    }

    /** Is the capture feature enabled and permitted for this player? */
    private static boolean mayUse(ServerPlayer player) {
        // Checked on every click, so a config or permission change applies at once.
        return ModConfig.get().commandEnabled("capture")
                && Perms.check(player.createCommandSourceStack(), "capture", 0);
    }

    /** True when the item is a brush named exactly {@link #WAND_NAME}. */
    public static boolean isWand(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.BRUSH)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // getString drops styling, so only the text has to match.
        return name != null && WAND_NAME.equals(name.getString());
    }

    private static ItemStack makeWand() {
        ItemStack wand = new ItemStack(Items.BRUSH);
        // Italic off, since custom names otherwise render italic.
        wand.set(DataComponents.CUSTOM_NAME, Component.literal(WAND_NAME)
                .setStyle(Style.EMPTY.withItalic(false).withColor(TextColor.fromRgb(OUTLINE_COLOR))));
        wand.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Left-click: corner 1").setStyle(Style.EMPTY.withItalic(false).withColor(TextColor.fromRgb(GRAY))),
                Component.literal("Right-click: corner 2").setStyle(Style.EMPTY.withItalic(false).withColor(TextColor.fromRgb(GRAY))),
                Component.literal("Top blocks load to your hotbar").setStyle(Style.EMPTY.withItalic(false).withColor(TextColor.fromRgb(GRAY)))
        )));
        return wand;
    }

    /**
     * Moves the player's wand to the reserved hotbar slot, or adds a fresh
     * one, and prints the usage hint either way.
     */
    static void give(ServerPlayer player) {
        Inventory inv = player.getInventory();

        int existing = -1;
        // Stops at the first wand found; further wands stay where they are.
        for (int i = 0; i < inv.getContainerSize() && existing < 0; i++) {
            if (isWand(inv.getItem(i))) existing = i;
        }
        boolean has = existing >= 0;

        // A wand already in the reserved slot means nothing moves; only the hint is sent.
        if (existing != WAND_SLOT) {
            ItemStack wand = has ? inv.getItem(existing) : makeWand();
            // Emptying the old slot first frees it, so the displaced item below can land there.
            if (has) inv.setItem(existing, ItemStack.EMPTY);
            // Displaced hotbar gear goes to the inventory, dropping only when
            // it doesn't fit either.
            ItemStack displaced = inv.getItem(WAND_SLOT);
            // The wand goes in before inv.add, so add can't fill the reserved slot with the
            // displaced item.
            inv.setItem(WAND_SLOT, wand);
            if (!displaced.isEmpty() && !inv.add(displaced)) player.drop(displaced, false);
            // Pushes the slot changes to the client now.
            player.inventoryMenu.broadcastChanges();
        }

        player.sendSystemMessage(Component.literal((has
                        ? "You already have the " : "") + WAND_NAME
                + (has ? "." : " added.") + " Left-click a block for corner 1, right-click for corner 2."));
        player.sendSystemMessage(Component.literal("The most used blocks in the selection load to your hotbar - move a corner to re-capture.")
                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(GRAY))));
    }

    static void clearSelection(ServerPlayer player) {
        // The removed value tells whether a selection existed.
        boolean had = selections.remove(player.getUUID()) != null;
        // The cleared packet goes out only when there was something to clear.
        if (had && ServerPlayNetworking.canSend(player, CaptureSelectionPayload.TYPE)) {
            ServerPlayNetworking.send(player, CaptureSelectionPayload.CLEARED);
        }
        player.sendSystemMessage(Component.literal(had ? "Selection cleared." : "No active selection."));
    }

    // -------------------------------------------------------------------------
    // Corner selection.
    // -------------------------------------------------------------------------

    /** Set one corner of the selection and show its coordinates. */
    static void setCorner(ServerPlayer player, BlockPos pos, boolean first) {
        UUID uuid = player.getUUID();
        ServerLevel level = player.level();

        Selection old = selections.get(uuid);
        // A corner from another dimension is dropped, so both stored corners always share one
        // level.
        if (old != null && old.level != level) old = null;
        Selection sel = first
                ? new Selection(level, pos.immutable(), old == null ? null : old.pos2)
                : new Selection(level, old == null ? null : old.pos1, pos.immutable());
        selections.put(uuid, sel);

        String suffix = (sel.pos1 != null && sel.pos2 != null)
                ? "  (" + dims(sel.pos1, sel.pos2) + ")" : "";
        player.sendSystemMessage(Component.literal(
                "Corner " + (first ? 1 : 2) + " set: " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + suffix)
                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(GRAY))));
        if (ServerPlayNetworking.canSend(player, CaptureSelectionPayload.TYPE)) {
            ServerPlayNetworking.send(player, new CaptureSelectionPayload(
                    Optional.ofNullable(sel.pos1), Optional.ofNullable(sel.pos2),
                    level.dimension().identifier().toString()));
        } else {
            drawOutline(sel);
        }

        // Every corner change with both set captures again, so moving either corner re-captures.
        if (sel.pos1 != null && sel.pos2 != null) captureSelection(player, sel);
    }

    /** "WxHxD" dimensions of a two-corner selection (inclusive counts). */
    private static String dims(BlockPos a, BlockPos b) {
        // Both corners are inclusive: (0,0,0) and (2,0,4) give "3x1x5".
        return (Math.abs(a.getX() - b.getX()) + 1) + "x"
                + (Math.abs(a.getY() - b.getY()) + 1) + "x"
                + (Math.abs(a.getZ() - b.getZ()) + 1);
    }

    private static long volumeOf(BlockPos a, BlockPos b) {
        // The first factor is widened to long before multiplying, so 2000 x 2000 x 2000 =
        // 8000000000 doesn't overflow int.
        return (long) (Math.abs(a.getX() - b.getX()) + 1)
                * (Math.abs(a.getY() - b.getY()) + 1)
                * (Math.abs(a.getZ() - b.getZ()) + 1);
    }

    /**
     * Fresh complete selection: reject it when over the configured volume,
     * otherwise tally it and report and load the result.
     */
    private static void captureSelection(ServerPlayer player, Selection sel) {
        MinecraftServer server = player.level().getServer();
        long volume = volumeOf(sel.pos1, sel.pos2);
        int max = ModConfig.get().captureMaxVolume;
        // Checked before scanning, so an oversized box is never walked.
        if (volume > max) {
            player.sendSystemMessage(Component.literal(
                    "Selection too large: " + volume + " blocks (max " + max + "). "
                            + "Bring the corners closer together."));
            return;
        }
        Map<String, Integer> counts = scan(sel.level, sel.pos1, sel.pos2);
        finishCapture(server, player.getUUID(), counts, "in the selection");
    }

    /**
     * Ranked top block ids for the player's selection. Returns an empty list
     * when there is no complete selection, the dimension no longer matches,
     * or the selection is over the configured volume.
     */
    static List<String> topBlocksInSelection(ServerPlayer player) {
        Selection sel = selections.get(player.getUUID());
        if (sel == null || sel.pos1 == null || sel.pos2 == null || sel.level != player.level()) {
            return List.of();
        }
        // Same volume limit as captureSelection, so a list is never built from a box too large to
        // capture.
        if (volumeOf(sel.pos1, sel.pos2) > ModConfig.get().captureMaxVolume) return List.of();

        Map<String, Integer> counts = scan(sel.level, sel.pos1, sel.pos2);
        // Count descending, ties by id ascending, so the order is deterministic. Same ranking as
        // finishCapture.
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(PALETTE_SIZE)
                .map(Map.Entry::getKey)
                .toList();
    }

    /** Tally capturable block ids in the box, skipping positions outside build height. */
    private static Map<String, Integer> scan(ServerLevel level, BlockPos a, BlockPos b) {
        Map<String, Integer> counts = new HashMap<>();
        int x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX());
        int y0 = Math.min(a.getY(), b.getY()), y1 = Math.max(a.getY(), b.getY());
        int z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Skip columns whose chunk isn't loaded.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                for (int y = y0; y <= y1; y++) {
                    pos.set(x, y, z);
                    // The box may extend above or below the level's build limits.
                    if (level.isOutsideBuildHeight(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    String id = captureId(state);
                    if (id != null) counts.merge(id, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /**
     * The vanilla id a block counts as in captures, or null for non-vanilla
     * blocks, ignored terrain, ores, ancient debris and blocks without an item.
     */
    private static String captureId(BlockState state) {
        Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null || !key.getNamespace().equals("minecraft")) return null;
        String id = key.getPath();
        if (CAPTURE_IGNORED.contains(id)
                || id.endsWith("_ore") || id.equals("ancient_debris")) return null;
        // A block without an item can't go in the hotbar, so it isn't counted.
        return BlockItems.toItem(id) != null ? id : null;
    }

    /**
     * Reports the most-used blocks (at least two distinct ones required) and
     * loads them into the player's hotbar.
     */
    private static boolean finishCapture(MinecraftServer server, UUID uuid,
                                         Map<String, Integer> counts, String where) {
        List<Map.Entry<String, Integer>> top = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(PALETTE_SIZE)
                .toList();
        // Fewer than two distinct ids: report only, leave the hotbar untouched and return false.
        if (top.size() < 2) {
            PaletteCommands.sendTo(server, uuid, Component.literal(
                    "Not enough placed blocks " + where + " (natural terrain doesn't count)."));
            return false;
        }

        StringBuilder detail = new StringBuilder();
        for (Map.Entry<String, Integer> e : top) {
            if (detail.length() > 0) detail.append(", ");
            // "oak_planks" with 12 hits reads "oak planks x12".
            detail.append(e.getKey().replace('_', ' ')).append(" x").append(e.getValue());
        }
        PaletteCommands.sendTo(server, uuid, Component.literal("Most used " + where + ": " + detail)
                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(GRAY))));

        // Load the most-used blocks into the hotbar.
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Integer> e : top) ids.add(e.getKey());
        PaletteCommands.applyToHotbar(server, uuid,
                new ZalbenoApi.PaletteSummary(0, "Captured palette", ids, null, 0, false), "Captured");
        return true;
    }

    // -------------------------------------------------------------------------
    // Selection outline: particle lines for clients that can't render the
    // selection themselves.
    // -------------------------------------------------------------------------

    private static final DustParticleOptions DUST = new DustParticleOptions(OUTLINE_COLOR, 1.0f);

    /** Draws box edges (corners may be unset: a single block is marked instead). */
    private static void drawOutline(Selection sel) {
        // With one corner set, a and b are the same block, so a 1x1x1 box marks it.
        BlockPos a = sel.pos1 != null ? sel.pos1 : sel.pos2;
        BlockPos b = sel.pos2 != null ? sel.pos2 : sel.pos1;
        if (a == null) return;

        double x0 = Math.min(a.getX(), b.getX());
        // Block positions are minimum corners, so +1 reaches the far face: x = 3 and x = 5 span
        // 3.0 to 6.0.
        double x1 = Math.max(a.getX(), b.getX()) + 1;
        double y0 = Math.min(a.getY(), b.getY());
        double y1 = Math.max(a.getY(), b.getY()) + 1;
        double z0 = Math.min(a.getZ(), b.getZ());
        double z1 = Math.max(a.getZ(), b.getZ()) + 1;

        // Dot along all twelve edges, spaced to stay near the particle budget.
        double perimeter = 4.0 * ((x1 - x0) + (y1 - y0) + (z1 - z0));
        // Floor of 0.5: that 100-long perimeter gets step 0.5, about 200 dots. A 60x60x60 box
        // (720) gets step 1.8, about 400.
        double step = Math.max(0.5, perimeter / MAX_OUTLINE_POINTS);
        ServerLevel level = sel.level;
        // Each loop pair covers the four edges parallel to one axis; corners get dots from more
        // than one loop.
        for (double y : new double[]{y0, y1}) {
            for (double z : new double[]{z0, z1}) for (double x = x0; x <= x1; x += step) dot(level, x, y, z);
        }
        for (double x : new double[]{x0, x1}) {
            for (double z : new double[]{z0, z1}) for (double y = y0; y <= y1; y += step) dot(level, x, y, z);
        }
        for (double x : new double[]{x0, x1}) {
            for (double y : new double[]{y0, y1}) for (double z = z0; z <= z1; z += step) dot(level, x, y, z);
        }
    }

    private static void dot(ServerLevel level, double x, double y, double z) {
        // One particle with zero spread and speed sits exactly on the point. Sent through the
        // level, so nearby players see it too, not only the owner.
        level.sendParticles(DUST, x, y, z, 1, 0, 0, 0, 0);
    }
}
