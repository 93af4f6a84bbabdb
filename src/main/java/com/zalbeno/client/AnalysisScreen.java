/*
 * Client screen that sends a list of block ids for a palette analysis on a background thread, then
 * plots each block on a hue and chroma chart with the findings text to its right. init builds the
 * chart backdrop texture once per client, starts the request if no result is held, and adds the
 * chart widget and a Done button. The fetch thread writes the result or a status message into
 * volatile fields that the chart widget reads every frame, so the result appears once it lands
 * without any further call. forHotbar builds the block list from the nine hotbar slots.
 */
package com.zalbeno.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zalbeno.Async;
import com.zalbeno.BlockItems;
import com.zalbeno.ZalbenoApi;
import com.zalbeno.ZalbenoMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A single-ramp palette analysis: every block plotted on a hue/chroma chart,
 * with the findings listed beside it.
 */
public class AnalysisScreen extends Screen {
    /**
     * Id the generated backdrop is registered under; the chart's blit draws from it.
     */
    private static final Identifier CHART_TEXTURE = Identifier.fromNamespaceAndPath("zalbeno", "analysis_chart");
    private static final int TEXTURE_SIZE = 256;
    /** Chroma that maps to the top of the chart. */
    private static final double MAX_CHROMA = 0.18;
    /**
     * Static, so the backdrop is built once per client; it is set only after registration
     * succeeds, so a failed build is retried on the next init.
     */
    private static boolean textureReady;

    private final String heading;
    private final List<String> blocks;
    /**
     * Written by the I/O thread and read by the render thread, hence volatile.
     */
    private volatile ZalbenoApi.Analysis analysis;
    /**
     * Shown until a result arrives; replaced by an error message if the request fails.
     */
    private volatile String status = "Analysing...";

    public AnalysisScreen(String heading, List<String> blocks) {
        super(Component.literal("Palette analysis"));
        this.heading = heading == null ? "" : heading;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // alter the request.
        this.blocks = List.copyOf(blocks);
    }

    /** Analysis of the distinct blocks in the player's hotbar. */
    public static AnalysisScreen forHotbar() {
        Minecraft mc = Minecraft.getInstance();
        List<String> ids = new ArrayList<>();
        if (mc.player != null) {
            // Slots 0 to 8 are the hotbar; items without a block id and repeated blocks are
            // skipped, so ids keep their first-seen order.
            for (int i = 0; i <= 8; i++) {
                String id = BlockItems.toBlockId(mc.player.getInventory().getItem(i).getItem());
                if (id != null && !ids.contains(id)) ids.add(id);
            }
        }
        return new AnalysisScreen("Your hotbar", ids);
    }

    @Override
    protected void init() {
        PalettesScreen.ensureData();
        ensureTexture();
        // Only fetches while no analysis is held, so an init after a result has arrived reuses it.
        if (analysis == null) fetch();
        int cx = width / 2;
        // The chart is 400 px wide, centred, with 100 px of height left for the title lines above
        // and the Done button below.
        addRenderableOnly(new ChartWidget(cx - 200, 46, 400, height - 100));
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(cx - 50, height - 28, 100, 20).build());
    }

    private void fetch() {
        // With fewer than two blocks no request is sent and the status message explains why.
        if (blocks.size() < 2) {
            status = "Put at least 2 different blocks in your hotbar.";
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The token is read here on the client thread and captured for the background task.
        final String token = ClientTokens.get();
        Async.io("analysis", () -> {
            try {
                ZalbenoApi.Analysis a = ZalbenoApi.analyzePalette(token, blocks);
                // A null result reads as unreachable, an error text is shown as-is, and only a
                // clean result is stored for the chart.
                if (a == null) {
                    status = "Could not reach Zalbeno.";
                } else if (a.error() != null) {
                    status = a.error();
                } else {
                    analysis = a;
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Analysis fetch failed", e);
                status = "Could not reach Zalbeno.";
            }
        });
    }

    /** One-time: the hue/saturation chart backdrop drawn as a texture. */
    private static void ensureTexture() {
        if (textureReady) return;
        try {
            NativeImage img = new NativeImage(TEXTURE_SIZE, TEXTURE_SIZE, false);
            for (int y = 0; y < TEXTURE_SIZE; y++) {
                // up runs from 1 on the top row to 0 on the bottom row; squaring makes saturation
                // drop fast, so the middle row (up about 0.5) gets about 0.25.
                double up = 1.0 - y / (double) (TEXTURE_SIZE - 1);
                double sat = up * up; // saturation fades toward the bottom
                for (int x = 0; x < TEXTURE_SIZE; x++) {
                    // Columns span hue 0 to just under 360; column 128 is hue 180.
                    double hue = x / (double) TEXTURE_SIZE * 360.0;
                    // Lightness is fixed at 0.55 so only hue and saturation vary.
                    int rgb = hslToRgb(hue, sat, 0.55);
                    // NativeImage pixels are ABGR.
                    int abgr = 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
                    img.setPixel(x, y, abgr);
                }
            }
            Minecraft.getInstance().getTextureManager()
                    .register(CHART_TEXTURE, new DynamicTexture(() -> "zalbeno/analysis_chart", img));
            textureReady = true;
        } catch (Exception e) {
            ZalbenoMod.LOGGER.warn("Could not build the analysis chart texture", e);
        }
    }

    /**
     * HSL to packed 0xRRGGBB: c is the chroma, x the second-largest component, m the lightness
     * offset, and the 60-degree sector picks which channel gets which. For h=120, s=1, l=0.5: c=1,
     * x=0, m=0, sector 2 gives r=0, g=1, b=0, so 0x00FF00.
     */
    private static int hslToRgb(double h, double s, double l) {
        double c = (1 - Math.abs(2 * l - 1)) * s;
        double x = c * (1 - Math.abs((h / 60) % 2 - 1));
        double m = l - c / 2;
        double r, g, b;
        // Hue below 360 gives sectors 0 to 5; the default branch is sector 5.
        switch ((int) (h / 60) % 6) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        return ((int) Math.round((r + m) * 255) << 16)
                | ((int) Math.round((g + m) * 255) << 8)
                | (int) Math.round((b + m) * 255);
    }

    private final class ChartWidget extends AbstractWidget {
        ChartWidget(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("analysis"));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int left = getX();
            int top = getY();
            // The block count is added once a result is held.
            String title = heading + (analysis != null ? "  -  " + analysis.count() + " blocks" : "");
            g.text(font, title, left, top - 26, 0xFFFFFFFF);
            if (analysis != null && analysis.label() != null) {
                g.text(font, analysis.label(), left, top - 14, 0xFF4DA6FF);
            }
            // Read once so the rest of the frame works from one value even if the fetch thread
            // writes meanwhile.
            ZalbenoApi.Analysis a = analysis;
            if (a == null) {
                g.text(font, status, left, top + 20, 0xFFFFD080);
                return;
            }

            // --- The chart, square, top-left ---
            int size = Math.min(getHeight() - 24, 190);
            int cx0 = left, cy0 = top;
            // UVs 0 to 1 stretch the whole 256 px texture over the square.
            g.blit(CHART_TEXTURE, cx0, cy0, cx0 + size, cy0 + size, 0f, 1f, 0f, 1f);

            String hovered = null;
            // Positions range over size minus icon so every 18 px icon stays inside the chart.
            int icon = 18;
            for (ZalbenoApi.AnalyzedBlock b : a.ramp()) {
                int px, py;
                // Blocks without a hue line the bottom row, placed left to right by lightness:
                // with size 190, lightness 0.5 sits 86 px from the left.
                if (b.hue() == null) {
                    px = cx0 + (int) (b.lightness() * (size - icon));
                    py = cy0 + size - icon;
                } else {
                    px = cx0 + (int) (b.hue().intValue() / 360.0 * (size - icon));
                    // The square root spreads out low chroma: chroma 0.045 gives ratio 0.25, up
                    // 0.5, so the icon sits halfway up.
                    double up = Math.sqrt(Math.min(1.0, b.chroma() / MAX_CHROMA));
                    py = cy0 + (int) ((1.0 - up) * (size - icon));
                }
                boolean hov = mouseX >= px && mouseX < px + icon && mouseY >= py && mouseY < py + icon;
                g.fill(px - 1, py - 1, px + icon + 1, py + icon + 1, hov ? 0xFFFFFFFF : 0xFF202020);
                // When no texture is drawn, a flat square in the block's colour stands in.
                if (!PalettesScreen.drawBlockTexture(g, b.id(), px, py, icon, icon)) {
                    g.fill(px, py, px + icon, py + icon, 0xFF000000 | PalettesScreen.colorOf(b.id()) & 0xFFFFFF);
                }
                // If icons overlap, the last one in ramp order under the cursor supplies the
                // tooltip.
                if (hov) hovered = describe(b);
            }
            g.text(font, "hue across  -  stronger colour towards the top", cx0, cy0 + size + 5, 0xFF999999);

            // --- Findings, wrapped past the chart's right edge ---
            int fx = cx0 + size + 16;
            int fy = cy0;
            int wrap = getWidth() - size - 16;
            for (ZalbenoApi.Finding f : a.findings()) {
                // Drawing stops 20 px above the widget's bottom; later findings are not shown.
                if (fy > top + getHeight() - 20) break;
                // A null level is treated as an empty string so the switch cannot throw; any level
                // other than bad or warn gets green and a tick.
                int colour = switch (f.level() == null ? "" : f.level()) {
                    case "bad" -> 0xFFE05C5C;
                    case "warn" -> 0xFFE8B44A;
                    default -> 0xFF6FCF6F;
                };
                String icons = switch (f.level() == null ? "" : f.level()) {
                    case "bad" -> "\u2716 ";
                    case "warn" -> "\u25B2 ";
                    default -> "\u2714 ";
                };
                for (String line : wrapText(font, icons + f.title(), wrap)) {
                    g.text(font, line, fx, fy, colour);
                    fy += 10;
                }
                if (f.detail() != null) {
                    for (String line : wrapText(font, f.detail(), wrap)) {
                        g.text(font, line, fx + 6, fy, 0xFF999999);
                        fy += 10;
                    }
                }
                if (f.suggest() != null && !f.suggest().isEmpty()) {
                    // Underscores become spaces, so ids "red_wool, sand" read "red wool, sand".
                    String tryLine = "try: " + String.join(", ", f.suggest()).replace('_', ' ');
                    for (String line : wrapText(font, tryLine, wrap)) {
                        g.text(font, line, fx + 6, fy, 0xFF4DA6FF);
                        fy += 10;
                    }
                }
                // Extra 6 px gap between findings.
                fy += 6;
            }
            if (hovered != null) {
                g.setTooltipForNextFrame(font, Component.literal(hovered), mouseX, mouseY);
            }
        }

        private String describe(ZalbenoApi.AnalyzedBlock b) {
            StringBuilder sb = new StringBuilder(b.id().replace('_', ' '));
            sb.append("  -  ").append(b.texture());
            // Lightness is a 0 to 1 fraction shown as a percent: 0.734 gives 73%.
            sb.append(", light ").append(Math.round(b.lightness() * 100)).append('%');
            if (b.hue() != null) sb.append(", hue ").append(b.hue()).append('\u00B0');
            else sb.append(", no hue (grey)");
            if (!b.roles().isEmpty()) sb.append("  -  ").append(String.join(", ", b.roles()));
            return sb.toString();
        }

        /** Greedy word wrap by pixel width, using the font's measured widths. */
        private List<String> wrapText(Font font, String text, int maxWidth) {
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Splits on single spaces; a word wider than maxWidth still gets a line of its own,
            // uncut.
            for (String word : text.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                // Breaks only when the line already holds a word, so the first word is always
                // placed.
                if (font.width(candidate) > maxWidth && !line.isEmpty()) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            if (!line.isEmpty()) lines.add(line.toString());
            return lines;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }
}
