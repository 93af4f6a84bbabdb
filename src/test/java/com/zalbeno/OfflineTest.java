/*
 * Stops the service right after start, then each of four commands must answer with the unreachable
 * message, which names the API address taken from the zalbeno.api system property.
 */
package com.zalbeno;

import org.junit.jupiter.api.Test;

/** With the service down, commands say so promptly instead of hanging. */
class OfflineTest {

    @Test
    void commandsReportTheServiceUnreachable() throws Exception {
        Game g = Game.start();
        g.launcher.service.stop();
        String unreachable = "Could not reach Zalbeno at " + System.getProperty("zalbeno.api") + ". Try again later.";
        for (String cmd : new String[] {"/palette search castle", "/palette get 3", "/palette generate", "/palette link"}) {
            g.run(cmd);
            g.expect(unreachable);
        }
        g.launcher.stop();
    }
}
