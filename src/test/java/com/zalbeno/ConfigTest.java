/*
 * Runs the mod on a config that turns building off, gives search a 30-second cooldown and enables
 * the generate alias, with reworded cooldown text, then swaps in a config that only makes building
 * need operator rights and reloads it.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/zalbeno.json and config/zalbeno-lang.json: toggles, cooldowns, options, messages, permissions. */
class ConfigTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        g = Game.start("{\"commands\":{\"build\":false},\"cooldownSeconds\":{\"search\":30},\"generateAlias\":true}",
                "{\"cooldown\":\"Slow down: {0}s\"}", null);
    }

    @Test
    void togglesCooldownsMessagesAndPermissionsFollowTheFiles() throws Exception {
        String file = Files.readString(g.config.resolve("zalbeno.json"));
        // The mod has written default fields into the file beside the ones given at start.
        assertTrue(file.contains("\"previewMaxBlocks\": 24") && file.contains("\"publish\": 6"), file);
        g.run("/palette previewblocks stone");
        // With building off, previewblocks is refused like an unknown argument.
        g.expect("Incorrect argument for command");
        g.run("/palette search castle");
        g.expect("Searching Zalbeno for \"castle\"...");
        g.run("/palette search castle");
        // The repeat falls inside the cooldown, and the language file's {0} became the 30 seconds.
        g.expect("Slow down: 30s");
        g.run("/generate red");
        g.expect("Generating a palette from #red...");

        Files.writeString(g.config.resolve("zalbeno.json"), "{\"buildRequiresOp\":true}");
        g.run("/palette reload");
        // Before being made operator, the player is refused the reload.
        g.expect("Incorrect argument for command");
        g.run("op " + standin.Launcher.PLAYER);
        g.run("/palette reload");
        g.expect("Zalbeno config reloaded.");
        g.run("/palette previewblocks stone");
        g.expect("Preview of the palette placed (1 blocks)");
        g.run("join Bob");
        g.run("Bob", "/palette previewblocks stone");
        // Bob is no operator, so building is closed to him while search still answers.
        g.expect("Bob", "Incorrect argument for command");
        g.run("Bob", "/palette search castle");
        g.expect("Bob", "Results for \"castle\"");
    }
}
