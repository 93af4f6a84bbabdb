/*
 * Runs the account-bound /palette commands for a player linked once for the whole class, so every
 * test shares that account and the palettes it publishes. Each test starts from an empty
 * inventory. The publish helper fills hotbar slots 0 and 1, publishes, and returns the new id,
 * which later steps reuse. The last test joins a second player whose stored token the service
 * refuses, to check that the link is dropped.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of a linked account: publish, update, mine, liked, stats, like, and own-id completion. */
class AccountTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        g = Game.start();
        // The link has to succeed before any test runs, because publish, like, mine and stats all
        // need the account.
        g.openLinkFor(standin.Launcher.PLAYER, "");
        g.expect("Minecraft linked!");
    }

    @BeforeEach
    void reset() throws Exception {
        g.clearInventory();
    }

    /** Publishes two blocks from the hotbar and returns the new palette's id. */
    private static String publish(String a, String b, String title) throws Exception {
        g.clearInventory();
        g.run("item 0 " + a);
        g.run("item 1 " + b);
        g.run("/palette publish \"" + title + "\" \"cozy,test\" A short description");
        // The regex keeps only the digits after "Published #", so "Published #42 ..." gives "42".
        // A line that doesn't match comes back whole.
        return g.expect("Published #").replaceAll("^Published #(\\d+) .*", "$1");
    }

    @Test
    void publishChecksItsInputAndRefusesDuplicates() throws Exception {
        String id = publish("red_wool", "blue_wool", "Flag_Colours");
        // The only difference from the title just published is a space where that one had an
        // underscore, yet it must still be refused as a duplicate.
        g.run("/palette publish \"Flag Colours\"");
        g.expect("You already published");
        g.run("/palette publish abc");
        g.expect("Title must be 5-80 characters (yours is 3).");
        // 201 x's is one over the 200-character limit the reply names.
        g.run("/palette publish \"Valid Title\" tags " + "x".repeat(201));
        g.expect("Description must be 200 characters or fewer (yours is 201).");
        // Emptying slot 1 leaves one distinct block, below the two that publish needs.
        g.run("item 1 air");
        g.run("/palette publish \"Valid Title\"");
        g.expect("Put at least 2 different blocks in your hotbar");
        g.run("/palette search #" + id);
        // The search line shows the title with its underscore turned into a space.
        assertTrue(g.expect("> #" + id).contains("Flag Colours by Player"));
    }

    @Test
    void updateReplacesOnlyOwnPalettes() throws Exception {
        String id = publish("lime_wool", "green_wool", "Greens Galore");
        g.run("item 2 yellow_wool");
        g.run("/palette update " + id);
        g.expect("Updated #" + id);
        g.run("/palette info " + id);
        g.expect("yellow wool");
        // #3 is another account's palette, so update must refuse it.
        g.run("/palette update 3");
        g.expect("Palette #3 isn't yours or doesn't exist.");
    }

    @Test
    void likeMineLikedAndStatsFollowTheAccount() throws Exception {
        String id = publish("cyan_wool", "purple_wool", "Cool Tones Here");
        // #2 starts at 9 likes, so this like shows 10. The second like at the end unlikes it back
        // to 9.
        g.run("/palette like 2");
        g.expect("\u2764 Liked #2 (10 likes)");
        g.run("/palette like " + id);
        // A fresh palette's first like uses the singular "1 like".
        g.expect("\u2764 Liked #" + id + " (1 like)");
        g.run("/palette liked");
        g.expect("Palettes you've liked (2) - click to load:");
        g.run("/palette mine");
        g.expect("Your palettes (");
        assertTrue(g.expect("Cool Tones Here").contains("{run /palette get " + id + "}"));
        g.run("/palette stats");
        g.expect("Zalbeno stats for Player");
        g.expect("Palettes you've liked: 2");
        assertTrue(g.expect("Most liked: #").contains("(1 \u2665)"));
        g.run("/palette like 2");
        g.expect("Unliked #2 (9 likes)");
        g.run("/palette like 999");
        g.expect("Palette #999 doesn't exist.");
    }

    @Test
    void tabCompletesOwnPaletteIdsAndTags() throws Exception {
        String id = publish("orange_wool", "brown_wool", "Warm Browns");
        String ids = "";
        // The new id can reach the completion list later, so this polls up to 50 times, 100 ms
        // apart.
        for (int i = 0; i < 50 && !ids.contains(id); i++) {
            ids = g.run("tab /palette update ");
            Thread.sleep(100);
        }
        assertTrue(ids.contains(id), ids);
        assertTrue(g.run("tab /palette publish \"Some Title\" ca").contains("[cabin, castle, cave]"));
    }

    @Test
    void aRejectedTokenIsDroppedAndThePlayerToldToRelink() throws Exception {
        g.run("join Bob");
        UUID bob = g.launcher.server.getPlayerList().getPlayerByName("Bob").getUUID();
        // Storing a token the service won't accept makes Bob's next account command fail.
        TokenStore.put(bob, "not-a-real-token");
        g.run("Bob", "/palette stats");
        assertTrue(g.expect("Bob", "Your link expired.").contains("{run /palette link}"));
        // After the refusal the token is gone, so this command asks for a link rather than trying
        // the service.
        g.run("Bob", "/palette mine");
        g.expect("Bob", "Link your account first");
    }
}
