package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Join and leave, the block glyphs in swatches, and a server stop. */
class SessionTest {

    @Test
    void joinNoticesGlyphsLeaveAndStop() throws Exception {
        Game g = Game.start(Game.NO_COOLDOWNS + ",\"paletteOfTheDay\":true}", "9.9.9");
        // The update notice and the palette of the day are both sent from the background, in either order.
        expectAll(g, Launcher.PLAYER, "Zalbeno 9.9.9 is available (you have 1.0.0).", "Palette of the day:", "> #");
        // This client announced the block font: once the textures are in, its swatches are glyphs.
        Game.awaitBlockData();
        g.run("/palette search castle");
        String found = g.expect("> #");
        assertTrue(found.chars().anyMatch(ch -> ch >= 0xE000 && ch < 0xF900), found);

        g.run("join Bob");
        expectAll(g, "Bob", "Zalbeno 9.9.9 is available", "Palette of the day:");
        // Bob's client lacks the mod: coloured squares.
        String bobs = g.expect("Bob", "> #");
        assertTrue(bobs.contains("\u2588") && bobs.chars().noneMatch(ch -> ch >= 0xE000 && ch < 0xF900), bobs);

        g.run("Bob", "tp 10.5 -60 10.5 0");
        g.run("Bob", "/palette previewblocks gold_block");
        g.expect("Bob", "Preview of the palette placed");
        assertEquals("gold_block", g.block(10, -59, 12));
        g.run("leave Bob");
        assertEquals("air", g.block(10, -59, 12));

        g.run("/palette previewblocks gold_block");
        g.expect("Preview of the palette placed");
        assertEquals("gold_block", g.block(0, -59, 2));
        g.launcher.stop();
        assertEquals("air", BuiltInRegistries.BLOCK.getKey(g.launcher.server.overworld()
                .getBlockState(new BlockPos(0, -59, 2)).getBlock()).getPath());
    }

    private static void expectAll(Game g, String player, String... parts) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<String> chat = g.launcher.chat(player);
            if (Arrays.stream(parts).allMatch(part -> chat.stream().anyMatch(l -> l.contains(part)))) return;
            Thread.sleep(50);
        }
        fail("Not all of " + Arrays.toString(parts) + " for " + player + "; got " + g.launcher.chat(player));
    }
}
