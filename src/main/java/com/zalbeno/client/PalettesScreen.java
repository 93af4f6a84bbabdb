package com.zalbeno.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zalbeno.Async;
import com.zalbeno.ZalbenoApi;
import com.zalbeno.ZalbenoMod;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class PalettesScreen extends Screen {
    enum Tab { BROWSE, BUILD, PALETTES, LIKES }

    // UI state that should survive opening / closing the screen, so a results
    // page (or the tab you were on) isn't lost every time you reopen. A page
    // number is only valid for the query it was fetched with.
    private static Tab activeTab = Tab.BROWSE;
    private static String lastQuery = "";
    private static int browsePage = 1;

    // Browse ordering. "Random" carries a seed - one stable seed per pick,
    // reused across page changes so turning the page doesn't reshuffle it.
    private static final String[] SORTS = {"popular", "newest", "oldest", "random"};
    private static final String[] SORT_LABELS = {"Popular", "Newest", "Oldest", "Random"};
    private static int browseSortIdx = 0;
    private static String browseSeed = "";

    private List<ZalbenoApi.PaletteSummary> results = new ArrayList<>();
    private String loadedKey = null;
    private String statusText = "";
    private EditBox searchBox;
    /**
     * Incremented on the client thread for each new load. A response is applied only if its number
     * still matches, so a slow reply for a tab the user has already left cannot overwrite the
     * newer one.
     */
    private volatile long requestSeq = 0;  // guards against out-of-order tab loads
    private int browsePages = 1;
    private int browseTotal = 0;

    private static final int CARD_W = 152, CARD_H = 60, CARD_GAP = 8;
    // Where the card grid starts (first row top). Fixed, so the Browse page
    // budget below can be measured against a known layout.
    private static final int BROWSE_TOP = 58;
    // How blocks show: solid colours or block-face textures (toggled by the
    // View button).
    private static boolean showTextures = true;
    private static final String[] slots = new String[6];
    // Generate "cycling reel": a random block shuffles in each slot and the
    // slots settle on their real blocks one after another, left to right.
    private static final int REEL_LEN = 20;
    private long genAnimStart = 0;
    /**
     * Each entry is an absolute wall-clock time in ms at which that slot's reel stops. A slot
     * counts as spinning only while now is before this time and genAnimStart is non-zero.
     */
    private final long[] slotSettle = new long[slots.length];
    private String[][] reels;

    // Client-cached block metadata so every tab can show swatches & names.
    // The texture map is id -> block/<name> sprite and drives texture mode.
    private static volatile Map<String, Integer> colors = Map.of();
    private static volatile Map<String, String> textures = Map.of();
    private static volatile boolean dataLoading = false;
    private static final int SWATCH_FALLBACK = 0x9E9E9E;

    public PalettesScreen() {
        super(Component.literal("Zalbeno"));
        ensureData();
    }

    /** Shared, once-per-JVM fetch of the colour + texture maps. */
    static void ensureData() {
        // Once colours have arrived, or a fetch is already running, nothing more is started. A
        // failed fetch leaves colors empty, so a later screen open tries again.
        if (!colors.isEmpty() || dataLoading) return;
        dataLoading = true;
        Async.io("client-data", () -> {
            try {
                // Colours are set only once the textures have come too, so a failed texture fetch
                // is retried as well.
                Map<String, Integer> fetched = ZalbenoApi.fetchBlockColors();
                textures = ZalbenoApi.fetchBlockTextures();
                colors = fetched;
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Client block data fetch failed", e);
            } finally {
                // This is cleared in finally so that an exception cannot leave the flag stuck at
                // true. Otherwise no retry would ever start.
                dataLoading = false;
            }
        });
    }

    @Override
    protected void init() {
        buildTabBar();
        switch (activeTab) {
            case BROWSE -> initBrowse();
            case BUILD -> initBuild();
            case PALETTES, LIKES -> layoutGrid(34);
        }
        int cx = this.width / 2;
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(cx - 105, this.height - 26, 100, 20).build());
        addRenderableWidget(Button.builder(
                        Component.literal("View: " + (showTextures ? "Textures" : "Colours")), b -> {
                    showTextures = !showTextures;
                    rebuildWidgets();
                })
                .bounds(cx + 5, this.height - 26, 130, 20).build());
        // This runs last in init, after the grid has been laid out from the current results. Since
        // rebuildWidgets calls init again, the loadedKey check in maybeLoad is what stops every
        // rebuild from firing another request.
        maybeLoad();
    }

    // ------------------------------------------------------------------
    // Tabs
    // ------------------------------------------------------------------

    private void buildTabBar() {
        int cx = this.width / 2;
        Tab[] tabs = Tab.values();
        String[] labels = {"Browse", "Build", "Palettes", "Likes"};
        int bw = 90, gap = 6;
        // Centres the whole strip. With 4 tabs the width is 4*90 + 3*6 = 378, so the first tab
        // starts at cx - 189.
        int x = cx - (tabs.length * bw + (tabs.length - 1) * gap) / 2;
        for (int i = 0; i < tabs.length; i++) {
            final Tab t = tabs[i];
            Button b = Button.builder(Component.literal(labels[i]), btn -> switchTab(t))
                    .bounds(x, 6, bw, 20).build();
            if (t == activeTab) b.active = false;  // current tab shown as a selected chip
            addRenderableWidget(b);
            x += bw + gap;
        }
    }

    private void switchTab(Tab t) {
        activeTab = t;
        rebuildWidgets();
    }

    // ------------------------------------------------------------------
    // Browse
    // ------------------------------------------------------------------

    private void initBrowse() {
        int cx = this.width / 2;
        searchBox = new EditBox(this.font, cx - 200, 30, 230, 20, Component.literal("Search"));
        searchBox.setHint(Component.literal("Search palettes by name, tag or creator..."));
        searchBox.setValue(lastQuery);  // restore whatever you last searched for
        addRenderableWidget(searchBox);
        setInitialFocus(searchBox);
        addRenderableWidget(Button.builder(Component.literal("Search"), b -> {
                    lastQuery = searchBox.getValue();
                    // A page number only has meaning for the query it came from, so a new search
                    // starts again at page 1.
                    browsePage = 1;
                    rebuildWidgets();
                })
                .bounds(cx + 35, 30, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Sort: " + SORT_LABELS[browseSortIdx]),
                        b -> cycleSort())
                .bounds(cx + 100, 30, 100, 20).build());

        // The grid stops above the pager, so the cards and the page controls
        // never overlap - whatever the window size.
        layoutGrid(BROWSE_TOP);

        if (browsePages > 1) {
            // The pager sits at height - 52. This lies inside the 56px that gridMaxBottom reserves
            // on Browse, so no card can reach it.
            int py = this.height - 52;
            String label = "Page " + browsePage + " of " + browsePages
                    + "  (" + browseTotal + " palettes)";
            int lw = this.font.width(label);
            Button prev = Button.builder(Component.literal("<"), b -> { browsePage--; rebuildWidgets(); })
                    .bounds(cx - lw / 2 - 26, py, 20, 20).build();
            prev.active = browsePage > 1;
            addRenderableWidget(prev);
            addRenderableWidget(new StringWidget(cx - lw / 2, py + 6, lw, 10,
                    Component.literal(label), this.font));
            Button next = Button.builder(Component.literal(">"), b -> { browsePage++; rebuildWidgets(); })
                    .bounds(cx + lw / 2 + 6, py, 20, 20).build();
            next.active = browsePage < browsePages;
            addRenderableWidget(next);
        }
    }

    // ------------------------------------------------------------------
    // Build
    // ------------------------------------------------------------------

    private void initBuild() {
        int cx = this.width / 2;
        // Heading, slots, Generate/Clear row and action row, placed as one
        // group slightly above the vertical centre.
        final int n = slots.length, tile = 44, gap = 6;
        final int rowW = n * tile + (n - 1) * gap;
        final int sx = cx - rowW / 2;
        final int lineRel = 18 + tile + 14;      // Generate/Clear row, top-relative
        final int ourH = lineRel + 20 + 8 + 20; // ...down to the action buttons' bottom
        // The group is 18 + 44 + 14 + 20 + 8 + 20 = 124 tall. At a height of 480, top = (480 -
        // 124) / 2 - 30 = 148. The floor of 34 keeps it below the tab bar, which ends at y 26.
        final int top = Math.max(34, (this.height - ourH) / 2 - 30);

        Component head = Component.literal("Click a slot to pick a block, or Generate to fill them");
        int hw = this.font.width(head);
        addRenderableWidget(new StringWidget(cx - hw / 2, top, hw, 10, head, this.font));

        int sy = top + 18;
        for (int i = 0; i < n; i++) addRenderableWidget(new SlotWidget(sx + i * (tile + gap), sy, tile, i));

        int gy = sy + tile + 14;
        addRenderableWidget(Button.builder(Component.literal("Generate"), b -> generateIntoSlots(""))
                .bounds(cx - 102, gy, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> { Arrays.fill(slots, null); rebuildWidgets(); })
                .bounds(cx + 2, gy, 100, 20).build());

        int ay = gy + 28;
        addRenderableWidget(Button.builder(Component.literal("Load to hotbar"), b -> sendBlocks("loadblocks"))
                .bounds(cx - 200, ay, 130, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Build preview"), b -> sendBlocks("previewblocks"))
                .bounds(cx - 66, ay, 130, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Analyse"), b -> analyse())
                .bounds(cx + 68, ay, 132, 20).build());
    }

    /** A palette loaded into the hotbar fills the Build slots with its first blocks. */
    static void loadSlots(List<String> blocks) {
        for (int i = 0; i < slots.length; i++) slots[i] = i < blocks.size() ? blocks.get(i) : null;
    }

    /** Analyse the built selection ("these blocks"), no palette needed. */
    private void analyse() {
        List<String> filled = new ArrayList<>();
        // Repeated blocks are counted once. With fewer than 2 distinct blocks there is nothing to
        // compare, so the hotbar analysis opens instead.
        for (String s : slots) if (s != null && !filled.contains(s)) filled.add(s);
        Minecraft.getInstance().setScreenAndShow(
                filled.size() >= 2 ? new AnalysisScreen("These blocks", filled) : AnalysisScreen.forHotbar());
    }

    private void generateIntoSlots(String seed) {
        // Fetch the generated palette off-thread, then fill the slots on the
        // client thread and start the reels from a random pool of known blocks.
        Async.io("build-generate", () -> {
            try {
                ZalbenoApi.PaletteSummary p =
                        ZalbenoApi.generatePalette(localToken(), seed.isEmpty() ? null : seed, null, slots.length);
                List<String> blocks = p.blocks();
                Minecraft.getInstance().execute(() -> {
                    long now = System.currentTimeMillis();
                    List<String> all = allBlockIds();
                    Collections.shuffle(all);
                    // allBlockIds returns a fresh list, so shuffling it here leaves no shared
                    // state changed. The reel filler comes from at most 48 random ids.
                    String[] pool = all.subList(0, Math.min(48, all.size())).toArray(new String[0]);
                    reels = pool.length == 0 ? null : new String[slots.length][];
                    for (int i = 0; i < slots.length; i++) {
                        // If the generated palette has fewer blocks than there are slots, the
                        // extra slots are cleared. They get no reel.
                        slots[i] = i < blocks.size() ? blocks.get(i) : null;
                        // This staggers the landing times. Slot 0 stops 600 ms after the start and
                        // slot 5 stops at 600 + 5*160 = 1400 ms.
                        slotSettle[i] = now + 600L + i * 160L;  // slot i lands left to right
                        if (reels != null)
                            reels[i] = slots[i] == null ? null : buildReel(pool, slots[i]);
                    }
                    // A value of 0 means "not animating". With an empty pool there is nothing to
                    // spin, so the slots show their final blocks straight away.
                    genAnimStart = reels == null ? 0 : now;  // no pool → settle instantly
                    rebuildWidgets();
                });
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Build generate failed", e);
            }
        });
    }

    /** Random filler frames + the real block as the final stop. */
    private static String[] buildReel(String[] pool, String finalId) {
        Random rnd = new Random();
        String[] reel = new String[REEL_LEN];
        // Only the first REEL_LEN - 1 frames are random. The last frame is always the real block,
        // so the reel comes to rest on it.
        for (int i = 0; i < REEL_LEN - 1; i++) reel[i] = pool[rnd.nextInt(pool.length)];
        reel[REEL_LEN - 1] = finalId;
        return reel;
    }

    /** Draw one slot's reel at ease-out-cubic progress (fast spin, soft land). */
    private void drawReel(GuiGraphicsExtractor g, int idx, int ix, int iy, int in) {
        String[] reel = reels[idx];
        int n = reel.length - 1;
        long now = System.currentTimeMillis();
        // Each slot has its own duration, from the shared start to its own settle time. The floor
        // of 1 ms prevents a division by zero.
        float dur = Math.max(1f, slotSettle[idx] - genAnimStart);
        float prog = Math.min(1f, (now - genAnimStart) / dur);
        // Ease-out cubic. With n = 19 and prog 0.5, eased = 1 - 0.125 = 0.875, p = 16.625, k = 16
        // and f = 0.625. In a 38px cell, hTop = round(23.75) = 24.
        float eased = 1 - (1 - prog) * (1 - prog) * (1 - prog);
        float p = n * eased;
        int k = (int) p;
        // At the end of the animation only the final frame is drawn, whole.
        if (k >= n) { reelCell(g, reel[n], ix, iy, in, in, 0, 1); return; }
        float f = p - k;
        int hTop = Math.round(f * in);
        // newest frame arrives from the top, the older one continues out of
        // the bottom - the classic one-item-at-a-time slot-machine wrap.
        reelCell(g, reel[k + 1], ix, iy, in, hTop, 1 - f, 1f);
        // The outgoing frame shows its top (1 - f) of V, pushed down by hTop. The incoming frame
        // above it shows its bottom part, from V = 1 - f to 1, so together they look like one
        // continuous strip.
        reelCell(g, reel[k], ix, iy + hTop, in, in - hTop, 0f, 1 - f);
    }

    private void reelCell(GuiGraphicsExtractor g, String id, int x, int y, int w, int h, float v0, float v1) {
        // When f is 0, hTop is 0 and the incoming cell has no height. It is skipped here rather
        // than drawn as an empty fill.
        if (h <= 0) return;
        if (!showTextures || !drawBlockTextureV(g, id, x, y, w, h, v0, v1)) {
            int rgb = colorOf(id);
            g.fill(x, y, x + w, y + h, 0xFF000000 | (rgb & 0xFFFFFF));
        }
    }

    private void sendBlocks(String cmd) {
        List<String> ids = new ArrayList<>();
        for (String s : slots) if (s != null) ids.add(s);
        // With every slot empty, no command is sent and the screen stays open.
        if (ids.isEmpty()) return;
        send("palette " + cmd + " " + String.join(",", ids));
    }

    // ------------------------------------------------------------------
    // Shared grid (Browse / Palettes / Likes)
    // ------------------------------------------------------------------

    /** The lowest y the card grid may occupy (above the pager on Browse). */
    private int gridMaxBottom() {
        // Browse reserves 56px at the bottom for the pager and the bottom buttons. The other tabs
        // reserve only 34px for the bottom buttons.
        return this.height - (activeTab == Tab.BROWSE ? 56 : 34);
    }

    /** How many cards fit on this screen - the Browse page size. */
    private int browseCapacity() {
        // The +CARD_GAP counts n cards with n - 1 gaps between them. At a width of 854, (854 - 40
        // + 8) / 160 = 5 columns.
        int cols = Math.max(1, (this.width - 40 + CARD_GAP) / (CARD_W + CARD_GAP));
        // At a height of 480, (424 - 58 + 8) / 68 = 5 rows, which gives a page size of 25. This
        // uses the same BROWSE_TOP that initBrowse passes to layoutGrid.
        int rows = Math.max(1, (gridMaxBottom() - BROWSE_TOP + CARD_GAP) / (CARD_H + CARD_GAP));
        return Math.min(60, cols * rows);
    }

    private void layoutGrid(int top) {
        if (results.isEmpty()) {
            Component msg = Component.literal(statusText.isEmpty() ? "Loading..." : statusText);
            int mw = this.font.width(msg);
            addRenderableWidget(new StringWidget(this.width / 2 - mw / 2, top + 24, mw, 12, msg, this.font));
            return;
        }
        int cols = Math.max(1, (this.width - 40 + CARD_GAP) / (CARD_W + CARD_GAP));
        // Fewer results than columns shrinks the row, so a short list is still centred.
        cols = Math.min(cols, results.size());
        int startX = (this.width - (cols * CARD_W + (cols - 1) * CARD_GAP)) / 2;
        int maxBottom = gridMaxBottom();
        for (int i = 0; i < results.size(); i++) {
            int x = startX + (i % cols) * (CARD_W + CARD_GAP);
            int y = top + (i / cols) * (CARD_H + CARD_GAP);
            if (y + CARD_H > maxBottom) break;  // stop at the pager, never under it
            ZalbenoApi.PaletteSummary p = results.get(i);
            addRenderableWidget(new PaletteCardWidget(x, y, CARD_W, CARD_H, p, () -> openDetail(p), () -> afterLikeToggle(p)));
        }
    }

    /** Cycle to the next sort order, (re)seeding Random so it stays put across pages. */
    private void cycleSort() {
        browseSortIdx = (browseSortIdx + 1) % SORTS.length;
        if (SORTS[browseSortIdx].equals("random"))
            browseSeed = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
        browsePage = 1;
        rebuildWidgets();
    }

    // ------------------------------------------------------------------
    // Async data plumbing
    // ------------------------------------------------------------------

    private String currentKey() {
        return switch (activeTab) {
            case BROWSE -> "b:" + lastQuery + ":" + SORTS[browseSortIdx] + ":" + browseSeed
                    + ":" + browsePage + ":" + browseCapacity();
            case BUILD -> "build";
            case PALETTES -> "p";
            case LIKES -> "liked";
        };
    }

    /** Kick off a load for the active tab unless its data is already on screen. */
    private void maybeLoad() {
        if (activeTab == Tab.BUILD) return;
        String key = currentKey();
        if (key.equals(loadedKey)) return;
        // The key is recorded before the request is sent. A rebuild while the request is in flight
        // will then not start a second one.
        loadedKey = key;
        results = new ArrayList<>();
        statusText = "Loading...";
        long seq = ++requestSeq;
        // Everything the request needs is copied into locals here. The static browse state may
        // change on the client thread before the IO task runs.
        Tab tab = activeTab;
        String query = lastQuery;
        int page = browsePage;
        int capacity = browseCapacity();
        String sort = SORTS[browseSortIdx];
        String seed = sort.equals("random") ? browseSeed : null;

        Async.io("tab-load", () -> {
            try {
                if (tab == Tab.BROWSE) {
                    setBrowseLater(seq, ZalbenoApi.searchPalettes(query, page, capacity, sort, seed, localToken()));
                    return;
                }
                String token = localToken();
                if (token == null) {
                    // Without a local token the linked-account lists are not requested at all.
                    setLater(seq, List.of(), "Run /palette link to see these here.");
                    return;
                }
                List<ZalbenoApi.PaletteSummary> list = tab == Tab.LIKES
                        ? ZalbenoApi.fetchLikedPalettes(token)
                        : ZalbenoApi.fetchMyPalettes(token);
                setLater(seq, list, list.isEmpty() ? "No palettes found." : "");
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Tab load failed", e);
                setLater(seq, List.of(), "Could not reach Zalbeno.");
            }
        });
    }

    /** Apply a browse page, correcting the page if the catalogue shrank under us. */
    private void setBrowseLater(long seq, ZalbenoApi.SearchResult res) {
        Minecraft.getInstance().execute(() -> {
            if (seq != requestSeq) return; // stale response
            // At least one page is assumed, so the clamp below can never move the page to 0.
            browsePages = Math.max(1, res.pages());
            browseTotal = res.total();
            int clamped = Math.min(browsePage, browsePages);
            // The page is refetched only when the requested page came back empty and lies past the
            // new last page. Any other empty page is shown as "No palettes found."
            if (res.palettes().isEmpty() && clamped != browsePage) {
                // An old page can lie past the new end; walk to the last real
                // page and refetch rather than show "no results".
                browsePage = clamped;
                // Clearing loadedKey makes maybeLoad treat the corrected key as new, even if it
                // matches an earlier one.
                loadedKey = null;
                maybeLoad();
                return;
            }
            results = res.palettes();
            statusText = results.isEmpty() ? "No palettes found." : "";
            rebuildWidgets();
        });
    }

    private void setLater(long seq, List<ZalbenoApi.PaletteSummary> list, String msg) {
        Minecraft.getInstance().execute(() -> {
            if (seq != requestSeq) return; // stale response, a newer tab load is in flight
            results = list;
            statusText = msg;
            rebuildWidgets();
        });
    }

    // ------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------

    private static String localToken() {
        return ClientTokens.get();
    }

    private void send(String command) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) conn.sendCommand(command);
        // The screen closes whether or not there was a connection to send on.
        onClose();
    }

    private void openDetail(ZalbenoApi.PaletteSummary p) {
        // Pass this screen so the detail screen can return to it.
        Minecraft.getInstance().setScreenAndShow(new PaletteDetailScreen(p, this));
    }

    /** On the Likes tab, drop a card from the list as soon as it is unliked. */
    private void afterLikeToggle(ZalbenoApi.PaletteSummary p) {
        // Only an unlike on the Likes tab removes the card. On other tabs the heart count alone
        // changes.
        if (activeTab == Tab.LIKES && !LikeStore.isLiked(p.shortId())) {
            results.remove(p);
            if (results.isEmpty()) statusText = "No palettes found.";
            rebuildWidgets();
        }
    }

    // ------------------------------------------------------------------
    // Colour + icon lookup, shared by the Build slots and every card swatch
    // ------------------------------------------------------------------

    /** Display colour for a block id (neutral grey if unknown). */
    static int colorOf(String blockId) {
        return colors.getOrDefault(blockId, SWATCH_FALLBACK);
    }

    static Component blockLabel(String blockId) {
        return Component.literal(blockId.replace('_', ' ') + "  #"
                + String.format("%06X", colorOf(blockId) & 0xFFFFFF));
    }

    // Block textures come from the block atlas when it has the sprite, and
    // otherwise from a texture fetched from the server and registered as a
    // dynamic texture. MISSING marks "no texture available".
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private static final Map<String, Identifier> dynTex = new ConcurrentHashMap<>();
    private static final Set<String> dynLoading = ConcurrentHashMap.newKeySet();

    /** Draw the block's face texture scaled to (x,y,w,h). Returns false if not yet known. */
    static boolean drawBlockTexture(GuiGraphicsExtractor g, String blockId, int x, int y, int w, int h) {
        String tex = textures.get(blockId);
        if (tex == null) return false;
        TextureAtlasSprite sprite = g.getSprite(new SpriteId(TextureAtlas.LOCATION_BLOCKS,
                Identifier.withDefaultNamespace("block/" + tex)));
        // A sprite whose contents are named missingno is treated as absent, so the server-fetched
        // texture is tried instead.
        if (sprite != null && !MISSING.equals(sprite.contents().name())) {
            g.blit(sprite.atlasLocation(), x, y, x + w, y + h,
                    sprite.getU0(), sprite.getU1(), sprite.getV0(), sprite.getV1());
            return true;
        }
        // No atlas sprite: use the texture fetched from the server, once it
        // has arrived.
        Identifier dyn = dynamicTexture(tex);
        if (dyn != null) {
            // A dynamic texture is a whole image on its own, so it is drawn with the full 0..1 UV
            // range rather than an atlas sub-rectangle.
            g.blit(dyn, x, y, x + w, y + h, 0, 1, 0, 1);
            return true;
        }
        return false;
    }

    /**
     * Same block-texture lookup as {@link #drawBlockTexture} but only draws the
     * vertical-V slice [{@code vFrac0},{@code vFrac1}] of the sprite (0 = top, 1 =
     * bottom) into the destination rect - so a reel can show the tops rolling
     * into view and the bottoms continuing out, like an item spinning off a
     * slot machine.
     */
    static boolean drawBlockTextureV(GuiGraphicsExtractor g, String blockId, int x, int y, int w, int h,
            float vFrac0, float vFrac1) {
        String tex = textures.get(blockId);
        if (tex == null) return false;
        TextureAtlasSprite sprite = g.getSprite(new SpriteId(TextureAtlas.LOCATION_BLOCKS,
                Identifier.withDefaultNamespace("block/" + tex)));
        if (sprite != null && !MISSING.equals(sprite.contents().name())) {
            float v0 = sprite.getV0(), v1 = sprite.getV1();
            float va = v0 + (v1 - v0) * vFrac0;
            // The fractions are mapped into the sprite's own V range inside the atlas. For V
            // 0.25..0.5, a fraction of 0.375 gives 0.25 + 0.25*0.375 = 0.34375.
            float vb = v0 + (v1 - v0) * vFrac1;
            g.blit(sprite.atlasLocation(), x, y, x + w, y + h,
                    sprite.getU0(), sprite.getU1(), va, vb);
            return true;
        }
        Identifier dyn = dynamicTexture(tex);
        if (dyn != null) {
            g.blit(dyn, x, y, x + w, y + h, 0, 1, vFrac0, vFrac1);
            return true;
        }
        return false;
    }

    /**
     * The block's texture as a registered dynamic texture, or null until it
     * has been fetched. A failed fetch caches {@code MISSING}, so the fetch
     * happens once and the caller draws its colour fallback instead.
     */
    private static Identifier dynamicTexture(String texName) {
        Identifier cached = dynTex.get(texName);
        if (cached != null) return MISSING.equals(cached) ? null : cached;
        // add() returns false while a fetch for this name is already running. This keeps it to one
        // fetch per texture, even though every frame asks again.
        if (!dynLoading.add(texName)) return null;
        Async.io("dyntex", () -> {
            try {
                byte[] bytes = ZalbenoApi.fetchTextureBytes(texName);
                // Decode on the IO thread; register the GPU texture on the client thread.
                NativeImage img = NativeImage.read(new ByteArrayInputStream(bytes));
                Minecraft.getInstance().execute(() -> {
                    try {
                        // Identifier paths must be lowercase, so the name is lowercased for the
                        // id. The display label keeps the name as it was given.
                        Identifier id = Identifier.fromNamespaceAndPath("zalbeno", "dyn/" + texName.toLowerCase());
                        Minecraft.getInstance().getTextureManager().register(id,
                                new DynamicTexture(() -> "zalbeno/" + texName, img));
                        // The result is stored before the loading mark is removed. That way there
                        // is never a moment when both are empty and a second fetch could start.
                        dynTex.put(texName, id);
                    } catch (Exception e) {
                        // The image was not handed to a registered texture, so it is closed here
                        // to free its native memory.
                        img.close();
                        dynTex.put(texName, MISSING);
                        ZalbenoMod.LOGGER.warn("Dynamic texture register failed: {}", texName, e);
                    } finally {
                        dynLoading.remove(texName);
                    }
                });
            } catch (Exception e) {
                dynTex.put(texName, MISSING); // fetch or decode failed
                dynLoading.remove(texName);
            }
        });
        return null;
    }

    private static String clip(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // Room is kept for the "..." so that the clipped text plus the ellipsis still fits in
        // maxWidth.
        return font.plainSubstrByWidth(text, maxWidth - font.width("...")) + "...";
    }

    /** Every block id we have a texture mapping for, sorted. */
    static List<String> allBlockIds() {
        List<String> ids = new ArrayList<>(textures.keySet());
        ids.sort(null);
        return ids;
    }

    private final class SlotWidget extends AbstractWidget {
        private final int idx;

        SlotWidget(int x, int y, int size, int idx) {
            super(x, y, size, size, Component.literal("slot"));
            // Only the index is stored. The block is read from the static slots array on every
            // frame, so a pick made in the picker shows up after the screen is rebuilt.
            this.idx = idx;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), s = getWidth();
            long now = System.currentTimeMillis();
            boolean spinning = genAnimStart > 0 && reels != null && reels[idx] != null
                    && now < slotSettle[idx];
            g.fill(x, y, x + s, y + s, spinning ? 0xFF3A3A3A : (isHovered() ? 0xFF4A4A4A : 0xFF2B2B2B));
            g.outline(x, y, s, s, spinning ? 0xFF4DA6FF : 0xFF1B1B1B);
            if (spinning) {
                drawReel(g, idx, x + 3, y + 3, s - 6);
                return;
            }
            String id = slots[idx];
            if (id != null) {
                boolean drew = showTextures && drawBlockTexture(g, id, x + 3, y + 3, s - 6, s - 6);
                if (!drew) {
                    int rgb = colorOf(id);
                    g.fill(x + 3, y + 3, x + s - 3, y + s - 3, 0xFF000000 | (rgb & 0xFFFFFF));
                }
                if (isHovered()) g.setTooltipForNextFrame(Minecraft.getInstance().font, blockLabel(id), mouseX, mouseY);
            } else {
                g.text(Minecraft.getInstance().font, "+", x + s / 2 - 2, y + s / 2 - 4, 0xFF808080);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubled) {
            // The picker reports the chosen block back into this slot.
            Minecraft.getInstance().setScreenAndShow(
                    new BlockPickerScreen(PalettesScreen.this, id -> slots[idx] = id));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {}
    }

    private static final class PaletteCardWidget extends AbstractWidget {
        private final ZalbenoApi.PaletteSummary palette;
        private final Runnable onPress;
        private final Runnable afterLike;
        private boolean heartHovered;

        PaletteCardWidget(int x, int y, int w, int h, ZalbenoApi.PaletteSummary p,
                          Runnable onPress, Runnable afterLike) {
            super(x, y, w, h, Component.literal(p.title()));
            this.palette = p;
            this.onPress = onPress;
            this.afterLike = afterLike;
            // This runs on every rebuild. Each card pushes its server-side like count and liked
            // flag into LikeStore.
            LikeStore.seed(p.shortId(), p.likeCount(), p.liked()); // sync the global like state
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            g.fill(x, y, x + w, y + h, isHovered() ? 0xFF454545 : 0xFF333333);
            g.outline(x, y, w, h, 0xFF1B1B1B);
            Font font = Minecraft.getInstance().font;
            int pad = 4;
            int innerW = w - 2 * pad;
            int sx = x + pad, sy = y + pad;
            List<String> blocks = palette.blocks();

            // Row of colour swatches (up to 6), each filled with the block's colour.
            int n = Math.min(6, blocks.size());
            // Each tile is between 8 and 28 px wide. With no blocks, 24 is used only to place the
            // title line.
            int tile = n > 0 ? Math.max(8, Math.min(28, innerW / n)) : 24;
            int startX = sx + (innerW - tile * n) / 2; // centred in the card
            for (int i = 0; i < n; i++) {
                int x0 = startX + i * tile;
                int rgb = colorOf(blocks.get(i));
                g.fill(x0, sy, x0 + tile, sy + tile, 0xFF000000 | (rgb & 0xFFFFFF));
                // The colour is filled first and the texture drawn over it. If the texture is not
                // ready yet, the swatch still shows its colour.
                if (showTextures) drawBlockTexture(g, blocks.get(i), x0, sy, tile, tile);
            }

            // Title (full width), then author + like heart on a single row under it.
            g.text(font, clip(font, palette.title(), innerW), x + pad, sy + tile + 3, 0xFFFFFFFF);
            String author = (palette.author() != null && !palette.author().isBlank()) ? "by " + palette.author() : "";
            boolean liked = LikeStore.isLiked(palette.shortId());
            String likes = "♥ " + LikeStore.count(palette.shortId(), palette.likeCount());
            int lw = font.width(likes);
            int fy = y + h - pad - 8;
            g.text(font, clip(font, author, innerW - lw - 6), x + pad, fy, 0xFFB4B4B4);
            int hx = x + w - pad - lw;
            // The heart hit area is worked out during rendering, so onClick uses the hover state
            // from the last frame drawn.
            heartHovered = mouseX >= hx - 2 && mouseX <= x + w - pad + 1 && mouseY >= fy - 2 && mouseY <= fy + 9;
            int heartColor = liked ? 0xFFFF4D7D : (heartHovered ? 0xFFFFB0C4 : 0xFF9C8A8E);
            g.text(font, likes, hx, fy, heartColor);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubled) {
            if (heartHovered) {
                if (localToken() != null) {
                    LikeStore.toggle(palette.shortId(), palette.likeCount()); // updates the shared like state
                    afterLike.run();   // Likes view drops an unliked card immediately
                } else {
                    // The heart cannot toggle likes without a token, so it acts like the rest of
                    // the card.
                    onPress.run();     // not linked: heart opens the detail screen
                }
            } else {
                onPress.run();
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
