/*
 * Drives the Palette Scanner in a game with cooldowns off and a 100-block capture limit, checking
 * the corner messages, the counted blocks, the hotbar it fills and the particle outline. Before
 * each test the inventory is emptied and any selection cleared, so no corner carries over. Corners
 * are set either by attacking and using blocks with the scanner in hand, or by pos1 and pos2 at
 * the player's position.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Palette Scanner: give, corners, capture into the hotbar, its limits and its outline. */
class CaptureTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        // Appends a captureMaxVolume of 100 to the NO_COOLDOWNS settings and closes the object.
        g = Game.start(Game.NO_COOLDOWNS + ",\"captureMaxVolume\":100}", null);
    }

    @BeforeEach
    void reset() throws Exception {
        g.clearInventory();
        g.run("/palette capture clear");
    }

    @Test
    void scannerCornersLoadTheMostUsedPlacedBlocks() throws Exception {
        // The diamond block in slot 8 is moved to slot 9 to make room for the scanner, as the
        // inventory check shows.
        g.run("item 8 diamond_block");
        g.run("/palette capture");
        g.expect("Palette Scanner added. Left-click a block for corner 1");
        assertTrue(g.run("inv").contains("8=brushx1\"Palette Scanner\""));
        // Fills a 3x3x3 cube with 27 planks; the next two lines each replace one of them.
        g.run("place oak_planks 3 -60 3 5 -58 5");
        g.run("place stone_bricks 4 -60 4");
        g.run("place stone 5 -60 5"); // natural terrain is not counted
        g.run("select 8");
        // Left-click sets corner 1 and right-click corner 2. The 3x3x3 volume of 27 is under the
        // cap of 100.
        assertTrue(g.run("attack 3 -60 3").contains("attack 3 -60 3: SUCCESS"));
        g.expect("Corner 1 set: 3, -60, 3");
        int before = g.launcher.server.overworld().particles().size();
        assertTrue(g.run("use 5 -58 5").contains("use 5 -58 5: SUCCESS"));
        g.expect("Corner 2 set: 5, -58, 5  (3x3x3)");
        // 25 planks remain of the 27, and the replacing stone isn't counted.
        g.expect("Most used in the selection: oak planks x25, stone bricks x1");
        g.expect("Captured a palette (2 blocks)");
        String inv = g.run("inv");
        assertTrue(inv.contains("hotbar: 0=oak_planksx1 1=stone_bricksx1 8=brushx1"), inv);
        assertTrue(inv.contains("9=diamond_blockx1"), inv);
        // This client has no renderer for the selection, so the server outlines it in particles.
        assertTrue(g.launcher.server.overworld().particles().size() > before);
        g.run("/palette capture");
        g.expect("You already have the Palette Scanner.");
    }

    @Test
    void oversizedEmptyAndNonWandSelectionsDoNothing() throws Exception {
        g.run("/palette capture");
        g.run("select 8");
        g.run("attack 0 -60 0");
        g.run("use 10 -55 10");
        // From 0, -60, 0 to 10, -55, 10 is 11 x 6 x 11 = 726 blocks, over the cap of 100.
        g.expect("Selection too large: 726 blocks (max 100)");
        g.run("/palette capture clear");
        g.expect("Selection cleared.");
        g.run("/palette capture clear");
        g.expect("No active selection.");
        g.run("tp 20.5 -60 20.5");
        g.run("/palette capture pos1");
        g.expect("Corner 1 set: 20, -60, 20");
        g.run("tp 22.5 -59 22.5");
        g.run("/palette capture pos2");
        // No blocks were placed between these corners, so there is nothing to capture.
        g.expect("Not enough placed blocks in the selection");
        g.run("select 0");
        // With an ordinary slot selected, the scanner doesn't handle the click, so it passes.
        assertTrue(g.run("attack 3 -60 3").contains("attack 3 -60 3: PASS"));
    }

    @Test
    void capturePublishNeedsASelectionAndALink() throws Exception {
        g.run("/palette capture publish \"My Build\"");
        g.expect("Select two corners with the Palette Scanner first");
        g.run("place red_wool 30 -60 30");
        g.run("place blue_wool 30 -60 31");
        g.run("tp 30.5 -60 30.5");
        g.run("/palette capture pos1");
        g.run("tp 30.5 -60 31.5");
        g.run("/palette capture pos2");
        // The two corners cover both wool blocks. Publish then fails only for lack of a link,
        // since this class never links.
        g.expect("Captured a palette (2 blocks)");
        g.run("/palette capture publish \"My Build\"");
        assertFalse(g.expect("Link your account first").isEmpty());
    }
}
