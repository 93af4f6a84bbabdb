/*
 * Lets the player pick one block from every known block id, filtered by a substring query and
 * shown as a paged 12-column grid. Clicking a cell passes its id to the callback and returns to
 * the parent screen; Cancel returns without calling it. The query is static and survives
 * reopening, while the page is per screen and resets to 0 on each edit. refilter rebuilds the
 * filtered list, and the grid reads that list and the page every frame, so changes show on the
 * next frame.
 */
package com.zalbeno.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A filterable, paged grid of textured blocks; picking a block calls
 * {@code onPick} with its id and returns to the parent screen.
 */
public class BlockPickerScreen extends Screen {
    /**
     * Cells are 26 px apart, a 24 px icon plus a 2 px gap, so 12 columns span 310 px.
     */
    private static final int COLS = 12;
    private static String query = ""; // persists across opens within the session

    private final Screen parent;
    private final Consumer<String> onPick;
    private int page = 0;
    private EditBox search;
    private GridPanel grid;
    private List<String> filtered = List.of();

    public BlockPickerScreen(Screen parent, Consumer<String> onPick) {
        super(Component.literal("Pick a block"));
        this.parent = parent;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Filtering first means the page clamp below sees the current match count.
        refilter();
        search = new EditBox(font, cx - 150, 24, 230, 20, Component.literal("Search"));
        search.setHint(Component.literal("Search blocks..."));
        // setValue runs before setResponder, so restoring the saved text does not reset the page
        // or refilter again.
        search.setValue(query);
        // Stored trimmed and lower-cased; every edit goes back to the first page.
        search.setResponder(s -> { query = s.trim().toLowerCase(); page = 0; refilter(); });
        addRenderableWidget(search);
        setInitialFocus(search);
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> {
            search.setValue("");
            query = "";
            page = 0;
            refilter();
        }).bounds(cx + 85, 24, 65, 20).build());

        int top = 52;
        // perPage depends on this height, which the clamp below uses: with 100 matches and 24 per
        // page the last page index is 99 / 24 = 4, so a kept page 6 drops to 4.
        grid = new GridPanel(cx - 160, top, 320, height - top - 38);
        addRenderableWidget(grid);
        // A taller grid holds more per page, so the kept page may now lie past the last one.
        page = Math.min(page, Math.max(0, (filtered.size() - 1) / grid.perPage()));

        int by = height - 28;
        addRenderableWidget(Button.builder(Component.literal("< Prev"), b -> {
            // Stops at the first page.
            if (page > 0) page--;
        }).bounds(cx - 160, by, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                b -> Minecraft.getInstance().setScreenAndShow(parent)).bounds(cx - 30, by, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Next >"), b -> {
            // Advances only if a block lies past this page: page 3 at 24 per page needs more than
            // 96 matches.
            if ((page + 1) * grid.perPage() < filtered.size()) page++;
        }).bounds(cx + 100, by, 60, 20).build());
    }

    private void refilter() {
        // With no query the full list is used directly, without a copy.
        List<String> all = PalettesScreen.allBlockIds();
        if (query.isEmpty()) {
            filtered = all;
        } else {
            List<String> f = new ArrayList<>();
            // Plain substring match on the id, so "oak" matches both "oak_planks" and
            // "dark_oak_log".
            for (String id : all) if (id.contains(query)) f.add(id);
            filtered = f;
        }
    }

    private void pick(String id) {
        onPick.accept(id);
        // The callback runs before the parent is shown again, so the parent sees the pick when it
        // reappears.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    /** The paged block grid. */
    private final class GridPanel extends AbstractWidget {
        /**
         * Set while rendering and read by onClick; cleared each frame so a click between cells
         * picks nothing.
         */
        private String hoveredId = null;

        GridPanel(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("blocks"));
        }

        int perPage() {
            // 26 px per row with 14 px kept for the page label, and at least one row: height 300
            // gives 286 / 26 = 11 rows, 132 blocks.
            int rows = Math.max(1, (getHeight() - 14) / 26);
            return COLS * rows;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            hoveredId = null;
            int gridW = COLS * 26 - 2;
            // Centres the grid: a 320 px panel with a 310 px grid gives a 5 px margin.
            int startX = getX() + (getWidth() - gridW) / 2;
            int top = getY();
            int perPage = perPage();
            int start = page * perPage;
            // Stops at the end of the list on a partly filled last page.
            for (int i = 0; i < perPage && start + i < filtered.size(); i++) {
                String id = filtered.get(start + i);
                // Index to cell: i = 13 is column 1, row 1.
                int x0 = startX + (i % COLS) * 26;
                int y0 = top + (i / COLS) * 26;
                boolean hov = mouseX >= x0 && mouseX < x0 + 24 && mouseY >= y0 && mouseY < y0 + 24;
                if (hov) {
                    hoveredId = id;
                    g.fill(x0 - 1, y0 - 1, x0 + 24 + 1, y0 + 24 + 1, 0xFFFFFFFF);
                }
                if (!PalettesScreen.drawBlockTexture(g, id, x0, y0, 24, 24)) {
                    int rgb = PalettesScreen.colorOf(id);
                    g.fill(x0, y0, x0 + 24, y0 + 24, 0xFF000000 | rgb & 0xFFFFFF);
                }
            }
            // Ceiling division, at least 1, so an empty result shows "1 / 1".
            int pages = Math.max(1, (filtered.size() + perPage - 1) / perPage);
            String pageLabel = (page + 1) + " / " + pages + "   (" + filtered.size() + " blocks)";
            Font font = Minecraft.getInstance().font;
            g.text(font, pageLabel, getX() + (getWidth() - font.width(pageLabel)) / 2, getY() + getHeight() - 10, 0xFFCCCCCC);
            if (hoveredId != null) {
                g.setTooltipForNextFrame(font, PalettesScreen.blockLabel(hoveredId), mouseX, mouseY);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubled) {
            // Uses the cell found in the last render, not the event's position.
            if (hoveredId != null) pick(hoveredId);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }
}
