/*
 * Covers the /palette commands that need no account, in a game with cooldowns off and previews
 * that clear themselves after 1 second. Each test starts with an empty inventory, the player at
 * 0.5, -60, 0.5 facing yaw 0, and survival mode, so hotbar layouts and preview positions are
 * fixed. Checks read the reply lines, the printed inventory, placed blocks and the overworld's
 * item drops.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /palette jobs that run on the server alone: help, support, hotbar loads, previews, completion. */
class CommandsTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        g = Game.start(Game.NO_COOLDOWNS + ",\"previewTtlSeconds\":1}", null);
    }

    @BeforeEach
    void reset() throws Exception {
        g.clearInventory();
        g.run("tp 0.5 -60 0.5 0");
        // Survival loads single items, and the shulker test switches to creative for full stacks.
        g.run("mode survival");
    }

    @Test
    void helpAnswersEveryRootAndSpelling() throws Exception {
        for (String cmd : List.of("/palette", "/zalbeno", "/palette help", "/zalbeno help")) {
            g.run(cmd);
            // Every root and spelling must print the same help, whose get entry suggests the
            // command.
            assertTrue(g.expect("/palette get <#>").contains("{suggest /palette get ;"), cmd);
            g.expect("Tip: /zalbeno works too");
        }
    }

    @Test
    void supportLinksTheSupporterPage() throws Exception {
        g.run("/palette support");
        assertTrue(g.expect("Support Zalbeno").contains("{open " + System.getProperty("zalbeno.site") + "/supporter"));
    }

    @Test
    void loadblocksRescuesTheHotbarAndUndoPutsItBack() throws Exception {
        g.run("item 0 oak_planks 10");
        g.run("item 5 stone 3");
        // The unknown id is skipped, and the "minecraft:" prefix and the repeated white_wool
        // collapse, leaving 2 blocks.
        g.run("/palette loadblocks white_wool,minecraft:black_wool,no_such_block,white_wool");
        g.expect("Loaded a palette (2 blocks)");
        // Only slots 0 and 1 are needed, so the planks in slot 0 move to the first free slot, 9,
        // and the stone in slot 5 stays.
        g.expect("Moved 1 item stack out of your hotbar");
        assertTrue(g.run("inv").contains("hotbar: 0=white_woolx1 1=black_woolx1 5=stonex3\ninventory: 9=oak_planksx10\n"));
        g.run("/palette undo");
        g.expect("Hotbar restored.");
        // Undo restores the hotbar and moves the loaded wool into the inventory.
        assertTrue(g.run("inv").contains("hotbar: 0=oak_planksx10 5=stonex3\ninventory: 9=white_woolx1 10=black_woolx1\n"));
        g.run("/palette undo");
        g.expect("Nothing to undo - load a palette first.");

        // A full inventory: 4 planks join slot 9, the other 6 drop, and undo hands back only the 4.
        g.run("item 0 oak_planks 10");
        g.run("item 9 oak_planks 60");
        // Cobblestone fills every slot except 9, so nothing has a free slot.
        for (int i = 1; i < 36; i++) if (i != 9) g.run("item " + i + " cobblestone 64");
        // Drops are counted before the load, so only the new ones are compared.
        int dropped = g.launcher.server.overworld().drops().size();
        g.run("/palette loadblocks white_wool");
        g.expect("Loaded a palette (1 blocks)");
        g.run("/palette undo");
        g.expect("Hotbar restored.");
        String inv = g.run("inv");
        assertTrue(inv.contains("hotbar: 0=oak_planksx4 ") && inv.contains(" 9=oak_planksx60 "), inv);
        // The two new drops are the 6 planks that didn't fit and the wool that undo had no room to
        // put back.
        assertEquals("[oak_planks x6, white_wool x1]", g.launcher.server.overworld().drops().subList(dropped, dropped + 2)
                .stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath() + " x" + s.getCount()).toList().toString());
    }

    @Test
    void loadingMoreThanNineBlocksFillsAShulkerBoxAndCreativeGetsFullStacks() throws Exception {
        g.run("mode creative");
        // Ten blocks are more than the nine hotbar slots.
        g.run("/palette loadblocks white_wool,orange_wool,magenta_wool,light_blue_wool,yellow_wool,"
                + "lime_wool,pink_wool,gray_wool,light_gray_wool,cyan_wool");
        g.expect("Loaded a palette into a shulker box (10 blocks)");
        String inv = g.run("inv");
        // In creative each block comes as a stack of 64 inside the box.
        assertTrue(inv.contains("hotbar: 0=shulker_boxx1[64 minecraft:white_wool, "), inv);
        assertTrue(inv.contains("64 minecraft:cyan_wool]"), inv);
        g.run("/palette loadblocks no_such_block");
        g.expect("No valid blocks to load.");
    }

    @Test
    void previewblocksPlacesInFrontAndClearsItselfAfterTheTtl() throws Exception {
        g.run("/palette previewblocks stone_bricks,oak_planks");
        // The 1-second previewTtlSeconds clears the preview, and the 1.5 s sleep gives it time.
        g.expect("Preview of the palette placed (2 blocks). Auto-clears in 1s");
        // Facing yaw 0, the row starts at 0, -59, 2 and runs toward -x.
        assertEquals("stone_bricks", g.block(0, -59, 2));
        assertEquals("oak_planks", g.block(-1, -59, 2));
        Thread.sleep(1500);
        assertEquals("air", g.block(0, -59, 2));
        assertEquals("air", g.block(-1, -59, 2));
    }

    @Test
    void previewSkipsOccupiedSpotsPropsFragileBlocksAndClearRestores() throws Exception {
        g.run("tp 0.5 -60 0.5 90"); // facing west: the row runs north from (-2, -59, 0)
        g.run("place cobblestone -2 -59 0");
        // The occupied first spot is skipped, so 2 of the 3 blocks are placed, and the torch gets
        // a barrier under it.
        g.run("/palette previewblocks stone,torch,sand");
        g.expect("Preview of the palette placed (2 blocks)");
        g.expect("Skipped 1 occupied position");
        assertEquals("cobblestone", g.block(-2, -59, 0));
        assertEquals("torch", g.block(-2, -59, -1));
        assertEquals("barrier", g.block(-2, -60, -1));
        assertEquals("sand", g.block(-2, -59, -2));
        g.run("/palette clear");
        g.expect("Preview cleared.");
        assertEquals("air", g.block(-2, -59, -1));
        assertEquals("air", g.block(-2, -60, -1));
        // Clear removes the torch and its barrier but leaves the cobblestone that was there
        // before.
        assertEquals("cobblestone", g.block(-2, -59, 0));
        g.run("/palette clear");
        g.expect("No active preview.");
    }

    @Test
    void reloadIsForOpsOnly() throws Exception {
        g.run("/palette reload");
        // For a non-op, reload isn't accepted as an argument at all.
        g.expect("Incorrect argument for command");
        g.run("op " + standin.Launcher.PLAYER);
        g.run("/palette reload");
        g.expect("Zalbeno config reloaded.");
    }

    @Test
    void tabCompletesColoursSortsCategoriesAndGradientEnds() throws Exception {
        assertTrue(g.run("tab /palette generate b").contains("[black, blue, brown]"));
        assertTrue(g.run("tab /palette browse ").contains("[new, old, random, top]"));
        assertTrue(g.run("tab /zalbeno discover pop").contains("[popularWeek]"));
        g.run("item 0 red_wool");
        g.run("offhand white_wool");
        // Both gradient ends offer hand, offhand and the ids of the blocks in either hand.
        assertTrue(g.run("tab /palette gradient ").contains("[hand, offhand, red_wool, white_wool]"));
        assertTrue(g.run("tab /palette gradient red_wool ").contains("[hand, offhand, red_wool, white_wool]"));
    }

    @Test
    void rollRandomAndAnalyseRunWithoutFurtherWords() throws Exception {
        g.run("/palette roll");
        g.expect("Generated ");
        g.run("/palette random");
        g.expect("Generated ");
        g.run("/palette roll red");
        // A colour word is passed on with "#" in front.
        g.expect("Generating a palette from #red...");
        g.expect("Generated ");
        g.clearInventory();
        g.run("/palette analyse");
        g.expect("Put at least 2 different blocks in your hotbar");
        // A bare /generate is no command; only the /palette and /zalbeno roots take it.
        g.run("/generate");
        g.expect("Unknown or incomplete command");
    }
}
