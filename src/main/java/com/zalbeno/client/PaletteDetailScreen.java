package com.zalbeno.client;

import com.zalbeno.ZalbenoApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * One palette opened from its card: title, author, likes and every block,
 * with the actions to load, preview or analyse it.
 */
public class PaletteDetailScreen extends Screen {
    private static final int ROW = 20, COL_W = 260, MAX_COLS = 3;

    private final ZalbenoApi.PaletteSummary palette;
    private final Screen parent;

    public PaletteDetailScreen(ZalbenoApi.PaletteSummary palette, Screen parent) {
        super(Component.literal(palette.title()));
        this.palette = palette;
        this.parent = parent;
    }

    @Override
    protected void init() {
        PalettesScreen.ensureData();
        int cx = width / 2;
        int tw = font.width(title);
        addRenderableWidget(new StringWidget(cx - tw / 2, 12, tw, 10, title, font));
        String author = palette.author() != null && !palette.author().isBlank() ? "  by " + palette.author() : "";
        Component sub = Component.literal("#" + palette.shortId() + author);
        int sw = font.width(sub);
        addRenderableWidget(new StringWidget(cx - sw / 2, 26, sw, 10, sub, font));
        addRenderableWidget(new HeartWidget(cx - 30, 40, 60, 12));
        // The block list fills the space between the heart and the button row.
        addRenderableOnly(new BlocksWidget(cx - COL_W * MAX_COLS / 2, 60, COL_W * MAX_COLS, height - 60 - 36));

        // Four buttons of 100 with 6px gaps: 418 wide, centred.
        int by = height - 28, bx = cx - 209;
        int id = palette.shortId();
        addRenderableWidget(Button.builder(Component.literal("Load to hotbar"), b -> send("palette get " + id))
                .bounds(bx, by, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Build preview"), b -> send("palette build " + id))
                .bounds(bx + 106, by, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Analyse"), b -> Minecraft.getInstance().setScreenAndShow(
                        new AnalysisScreen("#" + id + " \"" + palette.title() + "\"", palette.blocks())))
                .bounds(bx + 212, by, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> Minecraft.getInstance().setScreenAndShow(parent))
                .bounds(bx + 318, by, 100, 20).build());
    }

    private void send(String command) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) conn.sendCommand(command);
        // Closed either way, so the result shows in chat and in the world.
        onClose();
    }

    /** "♥ count", toggling the like when linked; the same shared state as the cards. */
    private final class HeartWidget extends AbstractWidget {
        HeartWidget(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("like"));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            boolean liked = LikeStore.isLiked(palette.shortId());
            String likes = "♥ " + LikeStore.count(palette.shortId(), palette.likeCount());
            int colour = liked ? 0xFFFF4D7D : (isHovered() ? 0xFFFFB0C4 : 0xFF9C8A8E);
            g.text(font, likes, getX() + (getWidth() - font.width(likes)) / 2, getY() + 2, colour);
            if (isHovered() && ClientTokens.get() == null) {
                g.setTooltipForNextFrame(font, Component.literal("Run /palette link to like palettes"), mouseX, mouseY);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubled) {
            // Without a token the service cannot record a like, so the heart does nothing.
            if (ClientTokens.get() != null) LikeStore.toggle(palette.shortId(), palette.likeCount());
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** Every block: its texture (or colour) and its name, in up to three columns. */
    private final class BlocksWidget extends AbstractWidget {
        BlocksWidget(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("blocks"));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            List<String> blocks = palette.blocks();
            // One row is kept free for the "+N more" line.
            int rows = Math.max(1, getHeight() / ROW - 1);
            int shown = Math.min(blocks.size(), rows * MAX_COLS);
            int cols = (shown + rows - 1) / rows;
            // The used columns are centred, so a short palette sits in the middle.
            int left = getX() + (getWidth() - cols * COL_W) / 2;
            for (int i = 0; i < shown; i++) {
                String id = blocks.get(i);
                int x = left + (i / rows) * COL_W, y = getY() + (i % rows) * ROW;
                if (!PalettesScreen.drawBlockTexture(g, id, x, y, 16, 16)) {
                    g.fill(x, y, x + 16, y + 16, 0xFF000000 | PalettesScreen.colorOf(id) & 0xFFFFFF);
                }
                g.text(font, PalettesScreen.blockLabel(id), x + 22, y + 4, 0xFFE0E0E0);
            }
            if (shown < blocks.size()) {
                g.text(font, "+" + (blocks.size() - shown) + " more", left, getY() + rows * ROW + 4, 0xFF999999);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }
}
