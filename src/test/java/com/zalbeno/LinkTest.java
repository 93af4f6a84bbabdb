/*
 * Links accounts through a device code opened in the player's browser: Bob denies once and lets a
 * second code expire, then Player approves, and the token saved in zalbeno/tokens.json must reach
 * the client.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.zalbeno.client.ClientTokens;

import org.junit.jupiter.api.Test;

/** /palette link: approved, denied and expired, the token saved and pushed to the client. */
class LinkTest {

    @Test
    void deviceLinkingSavesAndPushesTheTokenOrSaysWhyNot() throws Exception {
        Game g = Game.start();
        // No client token exists before linking.
        assertNull(ClientTokens.get());
        g.run("join Bob");
        g.openLinkFor("Bob", "&deny");
        g.expect("Bob", "Link denied. Run /palette link to try again.");

        g.run("Bob", "/palette link");
        g.expect("Bob", "Click here to link your account");
        // Expiring the pending codes on the service side ends Bob's wait with the expired message.
        g.launcher.service.expireDeviceCodes();
        g.expect("Bob", "Link expired. Run /palette link to try again.");

        assertTrue(g.openLinkFor(standin.Launcher.PLAYER, "").contains("Linked Minecraft account Player"));
        g.expect("Minecraft linked! You can now publish palettes.");
        String saved = Files.readString(g.config.resolve("zalbeno/tokens.json"));
        // The client gets the token in the background, so this polls for up to two seconds.
        for (int i = 0; i < 100 && ClientTokens.get() == null; i++) Thread.sleep(20);
        assertTrue(ClientTokens.get() != null && saved.contains(ClientTokens.get()), saved);
        g.launcher.stop();
    }
}
