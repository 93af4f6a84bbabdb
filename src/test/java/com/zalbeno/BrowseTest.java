/*
 * Runs the /palette commands that read or generate palettes without an account, and checks the
 * replies, the inventory and the placed blocks. One game serves the class. Before each test the
 * inventory is emptied and the player is put back at 0.5, -60, 0.5 facing yaw 0, so preview
 * positions stay fixed. The game starts without Game.NO_COOLDOWNS, which is what lets the last
 * test reach the rate limit.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs that read the service's palettes without an account. */
class BrowseTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        g = Game.start();
    }

    @BeforeEach
    void reset() throws Exception {
        g.clearInventory();
        // The fixed spot and facing decide where build places its preview, and the block checks in
        // the build test depend on that.
        g.run("tp 0.5 -60 0.5 0");
    }

    @Test
    void searchPagesWithPrevAndNextChips() throws Exception {
        g.run("/palette search e");
        // Eleven titles match "e", so page 1 holds 10 and page 2 holds the last one.
        g.expect("Results for \"e\" 1-10 of 11 (page 1/2)");
        // The Next chip's click runs searchp with the page number placed before the query.
        assertTrue(g.expect("Next \u00bb").contains("{run /palette searchp 2 e;"));
        g.run("/palette searchp 2 e");
        g.expect("Results for \"e\" 11-11 of 11 (page 2/2)");
        assertTrue(g.expect("\u00ab Prev").contains("{run /palette searchp 1 e;"));
        // A query starting with "#" looks a palette up by id.
        g.run("/palette search #3");
        assertTrue(g.expect("> #").contains("Ocean Monument by Tidecaller"));
        g.run("/palette search zzzz");
        g.expect("No palettes found for \"zzzz\".");
    }

    @Test
    void browseSortsAndDiscoverResolvesAliases() throws Exception {
        g.run("/palette browse top");
        g.expect("10 top palettes - click a line to load:");
        assertTrue(g.expect("> #").contains("Cherry Blossom Garden"));
        g.expect("{run /palette get 7}"); // the tenth, Modern Minimal: each line comes as its own task, so wait for the last
        g.run("/palette browse old castle");
        g.expect("Browsing old palettes for \"castle\"...");
        // Sorted oldest first, the first castle result is #6.
        assertTrue(g.expect("> #").startsWith("> #6 "));
        g.run("/palette discover hot");
        g.expect("trending palettes - click a line to load:");
        g.run("/palette discover loved");
        // "loved" resolves to recentlyLoved and "hot" to trending. With no word, discover shows
        // featured.
        g.expect("recentlyLoved palettes - click a line to load:");
        g.run("/palette discover");
        g.expect("featured palettes - click a line to load:");
    }

    @Test
    void getLoadsIntoTheHotbarOrAShulkerBoxAndInfoReadsIt() throws Exception {
        Game.awaitBlockData();
        g.run("/palette get 3");
        assertTrue(g.expect("Loaded \"Ocean Monument\" (6 blocks)").contains("{copy #639C97;"));
        g.expect("by Tidecaller  [open palette page]");
        // The six blocks of #3 fit the hotbar, one item each.
        assertTrue(g.run("inv").contains("hotbar: 0=prismarinex1 1=prismarine_bricksx1"));
        g.run("/palette get 5");
        // Ten blocks are more than the hotbar's nine slots, so they go into a shulker box.
        g.expect("Loaded \"Cherry Blossom Garden\" into a shulker box (10 blocks)");
        assertTrue(g.run("inv").contains("=shulker_boxx1[1 minecraft:cherry_planks"));
        g.run("/palette get 999");
        g.expect("Palette #999 not found.");
        g.run("/palette info 3");
        assertTrue(g.expect("#3 Ocean Monument by Tidecaller").contains("\u2665"));
        g.expect("dark prismarine");
        // The info reply offers load and preview chips, and preview runs build on the same id.
        assertTrue(g.expect("[load]").contains("[preview]{run /palette build 3;"));
    }

    @Test
    void buildPlacesAWallPreviewOfAPalette() throws Exception {
        g.run("/palette build 3 wall");
        // A 6-block palette as a wall places 18 blocks.
        g.expect("Preview of #3 placed (18 blocks)");
        // Facing yaw 0 from 0.5, -60, 0.5, the wall stands at z = 2, with prismarine at the top (y
        // = -57) and dark prismarine at x = -2, y = -59.
        assertEquals("prismarine", g.block(0, -57, 2));
        assertEquals("dark_prismarine", g.block(-2, -59, 2));
        g.run("/palette clear");
        g.expect("Preview cleared.");
        // Clearing puts air back where the preview stood.
        assertEquals("air", g.block(0, -57, 2));
    }

    @Test
    void generateFromAColourTheHeldBlockOrNothing() throws Exception {
        g.run("/palette generate blue");
        g.expect("Generated a palette (6 blocks)");
        g.run("item 0 white_wool");
        // "hand" seeds the palette from the held block.
        g.run("/palette generate hand");
        g.expect("Generating a palette from white wool...");
        g.expect("Generated a palette (6 blocks)");
        String inv = g.run("inv");
        assertTrue(inv.contains("hotbar: 0=white_woolx1 1="), inv); // the held block keeps its slot
        assertTrue(inv.contains(" 6="), inv);
        // Slot 8 was emptied at reset, so the player now holds nothing.
        g.run("select 8");
        g.run("/palette generate hand");
        g.expect("Hold a block to generate a palette from it.");
    }

    @Test
    void gradientBetweenIdsOrBothHands() throws Exception {
        // The count sets the gradient's length, and the two named blocks take its ends, slots 0
        // and 3.
        g.run("/palette gradient white_concrete blue_concrete 4");
        g.expect("Generating a 4-block gradient white concrete -> blue concrete...");
        g.expect("Gradient a palette (4 blocks)");
        String inv = g.run("inv");
        assertTrue(inv.contains("hotbar: 0=white_concretex1 1=") && inv.contains(" 3=blue_concretex1"), inv);
        // With no arguments the ends come from the two hands: empty hands are refused first, then
        // two equal blocks.
        g.run("/palette gradient");
        g.expect("Hold a block in each hand");
        g.run("offhand white_concrete");
        g.run("/palette gradient");
        g.expect("Both hands hold the same block");
        g.run("offhand black_concrete");
        g.run("/palette gradient");
        // Taken from both hands with no count, the gradient has 6 blocks.
        g.expect("Generating a 6-block gradient white concrete -> black concrete...");
        g.expect("Gradient a palette (6 blocks)");
        g.run("/palette gradient stone no_such_block");
        g.expect("Couldn't build that gradient - check both block ids are valid.");
    }

    @Test
    void analyzeReadsTheHotbarOrASavedPalette() throws Exception {
        g.run("item 0 white_concrete");
        g.run("item 1 black_concrete");
        g.run("item 2 red_concrete");
        g.run("/palette analyze");
        assertTrue(g.expect("Your hotbar - 3 blocks").contains("light"));
        g.expect("\u2714 ");
        g.run("/palette analyze 3");
        g.expect("#3 \"Ocean Monument\" - 6 blocks");
        g.run("/palette analyze 999");
        g.expect("Palette #999 not found.");
    }

    @Test
    void tagsShareAndBook() throws Exception {
        g.run("/palette tags");
        g.expect("Palette tags (click one to search it):");
        assertTrue(g.expect("[castle]").contains("[castle]{run /palette search castle;"));
        g.run("join Bob");
        g.run("/palette share Bob 3");
        g.expect("Sent #3 to Bob.");
        g.expect("Bob", "Player shared a palette with you:");
        assertTrue(g.expect("Bob", "> #3 ").contains("{run /palette get 3}"));
        g.run("/palette share Player 3");
        g.expect("That's you. Pick someone else to share with.");
        g.run("/palette share Nobody 3");
        g.expect("No player was found");
        g.run("/palette book 3");
        g.expect("Wrote #3 \"Ocean Monument\" to a book.");
        assertTrue(g.run("inv").contains("0=written_bookx1"));
    }

    @Test
    void tooManyGeneratesAreRateLimited() throws Exception {
        String last = "";
        // Each roll's first line containing "Generat" is either "Generating..." or "Generated...".
        // After "Generating", the next line of any text is taken, which is the result or the
        // rate-limit refusal. The loop stops at the refusal or after 25 rolls.
        for (int i = 0; i < 25 && !last.contains("too fast"); i++) {
            g.run("/palette roll");
            last = g.expect("Generat");
            if (last.startsWith("Generating")) last = g.expect("");
        }
        // The wait is some whole number of seconds, so only its form is checked.
        assertTrue(last.matches("You're doing that too fast - try again in \\d+s\\."), last);
    }
}
