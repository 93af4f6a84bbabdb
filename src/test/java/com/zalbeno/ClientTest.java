package com.zalbeno;

import org.junit.jupiter.api.Test;

class ClientTest {
    @Test
    void explore() throws Exception {
        Game g = Game.start();
        g.run("key");
        System.out.println(g.screen("PaletteCardWidget"));
        Thread.sleep(1500);
        System.out.println(g.run("screen"));
        g.run("click 290 16");
        Thread.sleep(500);
        System.out.println(g.run("screen"));
        g.run("item 0 stone");
        g.run("item 1 oak_planks");
        g.run("click 40 40");
        g.launcher.client.call(() -> { g.launcher.client.setScreenAndShow(null); return null; });
        g.run("/palette analyze");
        Thread.sleep(1500);
        System.out.println(g.run("screen"));
        g.launcher.stop();
    }
}
