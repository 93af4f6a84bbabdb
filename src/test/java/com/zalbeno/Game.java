package com.zalbeno;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.Launcher;

/**
 * The mod under the stand-in host's launcher, as a player uses it: typed lines in, chat and
 * printed output back. Each test class runs in its own JVM, so it starts one Game.
 */
final class Game {
    /** Cooldowns off, so tests may repeat a command at once. */
    static final String NO_COOLDOWNS = "{\"cooldownSeconds\":{\"publish\":0,\"generate\":0,\"gradient\":0,"
            + "\"build\":0,\"load\":0,\"search\":0,\"browse\":0,\"mine\":0,\"like\":0,\"analyze\":0,"
            + "\"info\":0,\"discover\":0,\"share\":0,\"stats\":0,\"book\":0}";

    final Launcher launcher;
    final Path config;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final java.util.Map<String, Integer> seen = new java.util.concurrent.ConcurrentHashMap<>();

    private Game(Path config, String latest) throws Exception {
        this.config = config;
        launcher = Launcher.start(config, latest, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Starts with config/zalbeno.json holding {@code configJson} plus extra fields (e.g. ",\"generateAlias\":true}"). */
    static Game start(String configJson, String latest) throws Exception {
        return start(configJson, "{}", latest);
    }

    /** Also writes config/zalbeno-lang.json. */
    static Game start(String configJson, String langJson, String latest) throws Exception {
        Path dir = Files.createTempDirectory("zalbeno");
        Files.writeString(dir.resolve("zalbeno.json"), configJson);
        Files.writeString(dir.resolve("zalbeno-lang.json"), langJson);
        return new Game(dir, latest);
    }

    static Game start() throws Exception {
        return start(NO_COOLDOWNS + "}", null);
    }

    /** Waits until the block colours and textures that the mod fetches in the background at start have come. */
    static void awaitBlockData() throws Exception {
        for (int i = 0; i < 200; i++) {
            if (BlockColors.colorOf("stone", -1) != -1 && BlockTextures.textureOf("stone") != null) return;
            Thread.sleep(50);
        }
        fail("Block colours and textures never loaded");
    }

    /** Types a line as Player; returns what the launcher printed for it at once (host verbs). */
    String run(String line) throws Exception {
        return run(Launcher.PLAYER, line);
    }

    String run(String player, String line) throws Exception {
        seen.put(player, launcher.chat(player).size());
        int from = out.size();
        launcher.line(player.equals(Launcher.PLAYER) ? line : "as " + player + " " + line);
        byte[] all = out.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    /** The first chat line of Player since the last typed line that contains {@code part}. */
    String expect(String part) throws Exception {
        return expect(Launcher.PLAYER, part);
    }

    String expect(String player, String part) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<String> chat = launcher.chat(player);
            for (int j = Math.min(seen.getOrDefault(player, 0), chat.size()); j < chat.size(); j++) {
                if (chat.get(j).contains(part)) {
                    seen.put(player, j + 1);
                    return chat.get(j);
                }
            }
            Thread.sleep(50);
        }
        fail("No chat line with \"" + part + "\" for " + player + "; got " + launcher.chat(player));
        return null;
    }

    /** Runs /palette link, opens the printed link in the player's browser ({@code extra} appended to it). */
    String openLinkFor(String player, String extra) throws Exception {
        run(player, "/palette link");
        String line = expect(player, "Click here to link your account");
        String url = line.replaceAll(".*\\{open ([^;}]+).*", "$1");
        return run(player, "open " + url + extra);
    }

    /** Empties Player's inventory and off-hand and selects slot 0. */
    void clearInventory() {
        launcher.server.call(() -> {
            var p = launcher.server.getPlayerList().getPlayerByName(Launcher.PLAYER);
            for (int i = 0; i < 36; i++) p.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            p.setOffhandItem(net.minecraft.world.item.ItemStack.EMPTY);
            p.getInventory().setSelectedSlot(0);
            return null;
        });
    }

    /** The id of the block at a position. */
    String block(int x, int y, int z) throws Exception {
        return run("block " + x + " " + y + " " + z).trim();
    }

    /** Waits until the printed screen (host verb "screen") contains {@code part}, and returns it. */
    String screen(String part) throws Exception {
        String s = "";
        for (int i = 0; i < 200 && !s.contains(part); i++) {
            Thread.sleep(50);
            s = run("screen");
        }
        if (!s.contains(part)) fail("Screen never showed \"" + part + "\":\n" + s);
        return s;
    }
}
