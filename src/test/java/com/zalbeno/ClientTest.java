/*
 * Drives the client's Palettes screens the way a player does: the open key, clicks at the centres
 * of widgets found in the printed screen, and typing. It then waits for the screen or the service
 * to show the effect. The helpers find a widget's bounds by its label in the screen dump, so
 * clicks follow the layout. slot reads a Build slot's block from its tooltip, and until polls a
 * condition for about ten seconds. Each test starts with no screen open and an empty inventory; a
 * link, once made, persists, and link checks for it before linking again.
 */
package com.zalbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalbeno.client.ClientTokens;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The client's screens, reached as a player does: the mod's key, clicks on the printed screen, typing. */
class ClientTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        g = Game.start();
        g.run("key");
        g.screen("zalbeno:dyn/"); // the client's block data has arrived
    }

    @BeforeEach
    void reset() {
        close();
        g.clearInventory();
    }

    @Test
    void browseSearchesSortsAndTurnsPages() throws Exception {
        // 14 palettes of another account, so Browse (25 a page in this window) has a second page.
        var d = ZalbenoApi.deviceStart(UUID.randomUUID().toString(), "Filler");
        // Opening the verification address approves the device code, so the poll that follows
        // returns a token.
        g.run("open " + d.verificationUriComplete());
        String tok = ZalbenoApi.devicePoll(d.deviceCode()).get("token").getAsString();
        for (String c : List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green"))
            ZalbenoApi.publishPalette(tok, "Filler " + c, List.of("stone", c + "_wool"), List.of(), "", "test");

        open("Browse", "PalettesScreen");
        String s = search("", "Cherry Blossom Garden");
        List<String> first = cards(s);
        // The first page must be full at 25 cards.
        assertTrue(s.contains("\"Page 1 of 2  (") && first.size() == 25, s);
        click(">", 0);
        s = g.screen("PaletteCardWidget");
        // The second page must share no title with the first.
        assertTrue(s.contains("\"Page 2 of 2  (") && Collections.disjoint(first, cards(s)), s);

        s = search("wood", "Cozy Cabin");
        // Three wood results fit on one page, so no page label shows. Popular puts Cozy Cabin
        // first and Newest reverses the order.
        assertEquals(List.of("Cozy Cabin", "Medieval Castle", "Autumn Forest"), cards(s));
        assertFalse(s.contains("Page "), s);
        click("Sort: Popular", 0);
        s = g.screen("PaletteCardWidget");
        assertTrue(s.contains("\"Sort: Newest\""), s);
        assertEquals(List.of("Autumn Forest", "Medieval Castle", "Cozy Cabin"), cards(s));
    }

    @Test
    void heartLikesAndUnlikesAndViewToggles() throws Exception {
        link();
        open("Browse", "PalettesScreen");
        // The heart text shows the like count and colour: #9C8A8E while not liked, #FF4D7D once
        // liked.
        assertTrue(search("Snowy", "Snowy Village").contains("\"♥ 3\" #9C8A8E"));
        heart("Snowy Village");
        assertTrue(g.run("screen").contains("\"♥ 4\" #FF4D7D"));
        // The card changes at once, but the like reaches the service later, so this polls it.
        until(() -> ZalbenoApi.fetchLikedPalettes(ClientTokens.get()).stream()
                .anyMatch(p -> p.title().equals("Snowy Village")));
        // Reopened, Browse shows the linked account's own likes: the heart unlikes, a chat like shows.
        assertTrue(open("Browse", "\"Snowy Village\"").contains("\"♥ 4\" #FF4D7D"));
        heart("Snowy Village");
        until(() -> ZalbenoApi.fetchLikedPalettes(ClientTokens.get()).isEmpty());
        g.run("/palette like 11");
        g.expect("Liked #11");
        open("Browse", "PalettesScreen");
        // Deep Dark, liked by chat command as #11, shows as liked on the card.
        assertTrue(search("Deep", "Deep Dark").contains("\"♥ 11\" #FF4D7D"));

        click("View: Textures", 0);
        String s = g.run("screen");
        // The Colours view draws no textures, so the dump has no blit lines.
        assertTrue(s.contains("\"View: Colours\"") && s.contains("Deep Dark") && !s.contains("blit"), s);
        click("View: Colours", 0);
        assertTrue(g.screen("zalbeno:dyn/").contains("\"View: Textures\""));

        // The Likes tab lists only liked palettes, so unliking Deep Dark empties it.
        click("Likes", 0);
        g.screen("Deep Dark");
        heart("Deep Dark");
        s = g.run("screen");
        assertTrue(!s.contains("Deep Dark") && s.contains("No palettes found."), s);
    }

    @Test
    void buildTabPicksGeneratesAndSendsItsBlocks() throws Exception {
        open("Build", "Click a slot to pick a block");
        click("Clear", 0);
        // The first slot opens the picker, which starts on page 1 of 3.
        click("slot", 0);
        String s = g.screen("BlockPickerScreen");
        assertTrue(s.contains("\"1 / 3   ("), s);
        click("Next >", 0);
        assertTrue(g.run("screen").contains("\"2 / 3   ("));
        click("Search", 0);
        g.run("type wool");
        assertTrue(g.run("screen").contains("\"1 / 1   (16 blocks)\""));
        // at gives x, y, width and height. The cell 17 right and 12 down from the grid's corner
        // holds black wool in the wool-filtered grid.
        int[] grid = at("blocks", 0);
        String cell = (grid[0] + 17) + " " + (grid[1] + 12);
        // Hovering that point reports its tooltip, with a comma between x and y.
        assertTrue(g.run("screen " + cell).contains("tooltip " + cell.replace(' ', ',') + " \"black wool  #"));
        g.run("click " + cell);
        g.screen("PalettesScreen");
        assertEquals("black_wool", slot(0));

        click("Generate", 0);
        // Generate fills the six slots after a delay, and slot(5) stays null while it spins.
        until(() -> slot(5) != null);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 6; i++) ids.add(slot(i));
        assertFalse(ids.contains(null), ids.toString());
        click("Load to hotbar", 0);
        g.expect("Loaded a palette");
        String inv = g.run("inv");
        // Every generated block must reach the inventory.
        for (String id : ids) assertTrue(inv.contains("=" + id + "x"), inv);

        open("Build", "Click a slot");
        click("Build preview", 0);
        g.expect("Preview of the palette placed");
        g.run("/palette clear");
        g.expect("Preview cleared.");
        open("Build", "Click a slot");
        click("Analyse", 0);
        g.screen("These blocks  -  ");
    }

    @Test
    void analyzeCommandOpensTheAnalysisScreen() throws Exception {
        g.run("item 0 stone");
        g.run("item 1 oak_planks");
        g.run("/palette analyze");
        String s = g.screen("Your hotbar  -  2 blocks");
        assertTrue(s.contains("AnalysisScreen \"Palette analysis\"\n"), s);
        // The chart may be drawn by one blit or several, so the pattern accepts "blits" and a
        // count.
        assertTrue(Pattern.compile("\n    blits? (\\d+: )?zalbeno:analysis_chart ").matcher(s).find(), s);
        assertTrue(s.contains("✖ Low contrast") && s.contains("Lightness runs from"), s);
        click("Done", 0);
        assertTrue(g.run("screen").contains("(no screen)"));
    }

    @Test
    void cardOpensDetailWhoseLoadFillsHotbarAndBuildSlots() throws Exception {
        open("Browse", "PalettesScreen");
        search("Cherry", "Cherry Blossom Garden");
        click("Cherry Blossom Garden", 0);
        String s = g.screen("PaletteDetailScreen");
        assertTrue(s.contains("\"#5  by Petalsoft\"") && s.contains("\"♥ 18\"")
                && s.contains("\"cherry planks  #") && s.contains("\"pink glazed terracotta  #"), s);
        click("Load to hotbar", 0);
        // Palette #5 has 10 blocks, more than the hotbar holds, so it loads as a shulker box.
        until(() -> g.run("inv").contains("hotbar: 0=shulker_boxx1["));
        assertTrue(g.run("inv").contains("minecraft:pink_glazed_terracotta]"));
        open("Build", "Click a slot");
        // The same load also fills the Build slots, with cherry planks first and white concrete
        // sixth.
        assertEquals("cherry_planks", slot(0));
        assertEquals("white_concrete", slot(5));
    }

    @Test
    void linkTokenIsUsedByTheClientAndDroppedWithTheServers() throws Exception {
        // Starting unlinked makes both tabs show the link prompt.
        serverDropsToken();
        open("Palettes", "Run /palette link to see these here.");
        click("Likes", 0);
        g.screen("Run /palette link to see these here.");
        link();
        g.run("item 0 gold_block");
        g.run("item 1 lapis_block");
        g.run("/palette publish \"Title Here\"");
        g.expect("Published");
        open("Palettes", "PaletteCardWidget");
        assertTrue(g.run("screen").contains("\"Title Here\""));
        serverDropsToken();
        // Once the server drops the token the client forgets it too, and the tab prompts for a
        // link again.
        open("Palettes", "Run /palette link to see these here.");
    }

    // ---- helpers ----

    static void close() {
        // Passing null closes any screen. The change is handed to the client through call.
        g.launcher.client.call(() -> { g.launcher.client.setScreenAndShow(null); return null; });
    }

    /** Opens the Palettes screen with the mod's key, clicks a tab and waits for {@code shows}. */
    static String open(String tab, String shows) throws Exception {
        // Closing first makes the key open a fresh Palettes screen rather than act on whatever was
        // shown.
        close();
        g.run("key");
        g.screen("PalettesScreen");
        click(tab, 0);
        return g.screen(shows);
    }

    /** The bounds of the n-th widget with that label on the printed screen. */
    static int[] at(String label, int n) throws Exception {
        String s = g.run("screen");
        // Each widget prints as x,y wxh "label". The label is quoted into the pattern, so
        // characters such as ">" match literally.
        Matcher m = Pattern.compile("(\\d+),(\\d+) (\\d+)x(\\d+) \"" + Pattern.quote(label) + "\"").matcher(s);
        // Steps to the n-th match, counting from 0, and fails the test if there are fewer.
        for (int i = 0; i <= n; i++) assertTrue(m.find(), label + " not on\n" + s);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
    }

    static void click(String label, int n) throws Exception {
        int[] b = at(label, n);
        // Clicks the centre: a widget at 10,20 sized 40x20 is clicked at 30,30.
        g.run("click " + (b[0] + b[2] / 2) + " " + (b[1] + b[3] / 2));
    }

    /** The heart sits at the bottom right of a card. */
    static void heart(String title) throws Exception {
        int[] b = at(title, 0);
        // The click lands 6 in from the right edge and 9 up from the bottom.
        g.run("click " + (b[0] + b[2] - 6) + " " + (b[1] + b[3] - 9));
    }

    /** Types a query into the Browse box, presses Search and waits for a card. */
    static String search(String query, String card) throws Exception {
        // The first "Search" is the text box and the second is the button.
        click("Search", 0);
        // 32 backspaces wipe any earlier query before the new one is typed.
        g.run("type " + "\b".repeat(32) + query);
        click("Search", 1);
        return g.screen("\"" + card + "\"");
    }

    static List<String> cards(String screen) {
        List<String> titles = new ArrayList<>();
        // The title is the quoted text after the widget name and two fields.
        Matcher m = Pattern.compile("PaletteCardWidget \\S+ \\S+ \"([^\"]*)\"").matcher(screen);
        while (m.find()) titles.add(m.group(1));
        return titles;
    }

    /** The block a Build slot shows, read from its tooltip; null while empty or spinning. */
    static String slot(int i) throws Exception {
        int[] b = at("slot", i);
        // Hovering 22,22 in from the slot's corner shows a tooltip of the form "name  #colour".
        // The name's spaces become underscores, so "black wool" gives black_wool.
        Matcher m = Pattern.compile("tooltip \\S+ \"(.+?)  #").matcher(g.run("screen " + (b[0] + 22) + " " + (b[1] + 22)));
        return m.find() ? m.group(1).replace(' ', '_') : null;
    }

    static void until(Callable<Boolean> c) throws Exception {
        // Up to 200 tries 50 ms apart, about ten seconds, then one last check that must pass.
        for (int i = 0; i < 200 && !c.call(); i++) Thread.sleep(50);
        assertTrue(c.call());
    }

    static void link() throws Exception {
        // The token outlives each test, so a client that is already linked isn't linked again.
        if (ClientTokens.get() != null) return;
        g.run("/palette link");
        g.expect("Open the link below and enter code");
        // The target of the open chip is cut from the line and opened, as a player's click would.
        g.run("open " + g.expect("{open ").replaceAll(".*\\{open ([^;}]+).*", "$1"));
        g.expect("Minecraft linked!");
        until(() -> ClientTokens.get() != null);
    }

    /** The service refuses the player's stored token, so the server drops it and tells the client. */
    static void serverDropsToken() throws Exception {
        g.launcher.server.call(() -> {
            // Puts a token the service refuses into the store, inside the server's call.
            TokenStore.put(g.launcher.server.getPlayerList().getPlayerByName(Launcher.PLAYER).getUUID(), "stale");
            return null;
        });
        g.run("/palette liked");
        g.expect("Your link expired");
        // The client hears of the drop later, so wait until its token clears.
        until(() -> ClientTokens.get() == null);
    }
}
