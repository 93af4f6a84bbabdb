package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** Join and leave, the block glyphs in swatches, and a server stop. */
class SessionTest {

    @Test
    void joinNoticesGlyphsLeaveAndStop() throws Exception {
        Game g = Game.start(Game.NO_COOLDOWNS + ",\"paletteOfTheDay\":true}", "9.9.9");
        g.expect("Zalbeno 9.9.9 is available (you have 1.0.0).");
        // This client announced the block font: its swatches are glyphs of the zalbeno:blocks font.
        String day = g.expect("> #");
        assertTrue(day.chars().anyMatch(ch -> ch >= 0xE000 && ch < 0xF900), day);

        g.run("join Bob");
        g.expect("Bob", "Zalbeno 9.9.9 is available");
        g.expect("Bob", "Palette of the day:");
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
}
