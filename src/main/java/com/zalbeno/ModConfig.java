package com.zalbeno;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Lightweight JSON config at {@code config/zalbeno.json}. Written with defaults on
 * first run; re-read with {@link #reload}.
 */
public final class ModConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * volatile for the double-checked locking in get and for reload's swap.
     */
    private static volatile ModConfig INSTANCE;

    /** Which commands are available. Default true; set false to disable. */
    public Map<String, Boolean> commands = defaultCommands();

    /** When true, only OPs may use build. Default false. */
    public boolean buildRequiresOp = false;

    /** Cooldown in seconds for each command. Merged key-by-key with
     *  defaults so existing/older configs keep working as new keys are added. */
    public Map<String, Integer> cooldownSeconds = defaultCooldowns();

    public int previewTtlSeconds = 30;
    public int previewMaxBlocks = 24;
    public int captureMaxVolume = 262144;

    // Output options. Off by default
    public boolean generateAlias = false;

    // Show the palette of the day. Off by default
    public boolean paletteOfTheDay = false;

    // Render Minecraft block glyphs in chat next to block-name palette lines. on by default.
    public boolean chatBlockTextures = true;

    private static Map<String, Boolean> defaultCommands() {
        Map<String, Boolean> m = new LinkedHashMap<>();
        m.put("publish", true);
        m.put("build", true);
        m.put("gradient", true);
        m.put("capture", true);
        m.put("like", true);
        m.put("share", true);
        m.put("book", true);
        m.put("stats", true);
        m.put("discover", true);
        return m;
    }

    private static Map<String, Integer> defaultCooldowns() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("publish", 6);
        m.put("generate", 3);
        m.put("gradient", 3);
        m.put("build", 5);
        m.put("load", 2);
        m.put("search", 1);
        m.put("browse", 1);
        m.put("mine", 1);
        m.put("like", 1);
        m.put("analyze", 2);
        m.put("info", 1);
        m.put("discover", 2);
        m.put("share", 5);
        m.put("stats", 5);
        m.put("book", 5);
        return m;
    }

    public static ModConfig get() {
        ModConfig c = INSTANCE;
        // Fast path skips the lock once loaded; the second check stops two threads from both
        // loading.
        if (c == null) synchronized (ModConfig.class) {
            if (INSTANCE == null) INSTANCE = load();
            c = INSTANCE;
        }
        return c;
    }

    /** Re-read the config from disk, refreshing the cached toggles and cooldowns. */
    public static void reload() {
        // Replaces the whole instance. Callers still holding the old reference keep the old
        // values.
        synchronized (ModConfig.class) { INSTANCE = load(); }
    }

    public boolean commandEnabled(String key) {
        Boolean b = commands == null ? null : commands.get(key);
        // A command missing from the map, or mapped to null, counts as enabled, so new commands
        // default on.
        return b == null || b;
    }

    /** Cooldown (seconds) for a command; 0 = none. */
    public int cooldown(String key) {
        Integer s = cooldownSeconds == null ? null : cooldownSeconds.get(key);
        // A missing key means no cooldown, and negatives clamp to 0, e.g. -5 becomes 0.
        return s == null ? 0 : Math.max(0, s);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalbeno.json");
    }

    private static ModConfig load() {
        Path path = file();
        try {
            if (Files.exists(path)) {
                // Gson builds the object through the no-arg constructor, so fields missing from
                // the file keep their initial defaults. Explicit nulls and non-positive numbers
                // are repaired by fillDefaults.
                ModConfig c = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ModConfig.class);
                // An empty file parses to null.
                if (c == null) c = new ModConfig();
                // Rewrite the file only when something was filled in, so an untouched file isn't
                // reformatted.
                if (c.fillDefaults()) c.save();
                return c;
            }
        } catch (Exception e) {
            ZalbenoMod.LOGGER.warn("Failed to read zalbeno.json; using defaults", e);
        }
        // Reached when there is no file or the file failed to read or parse. In the failure case,
        // saving here overwrites that file with defaults, discarding its contents.
        ModConfig c = new ModConfig();
        c.save();
        return c;
    }

    /** Guard hand-edited / pre-existing configs; returns true if anything was filled in. */
    private boolean fillDefaults() {
        boolean added = false;
        // Numeric knobs: a 0 / negative value would kill a feature, so floor them back to the default.
        if (previewTtlSeconds <= 0)  { previewTtlSeconds = 30; added = true; }
        if (previewMaxBlocks <= 0)   { previewMaxBlocks = 24; added = true; }
        // 262144 is 64 × 64 × 64.
        if (captureMaxVolume <= 0)   { captureMaxVolume = 262144; added = true; }

        if (commands == null) { commands = defaultCommands(); added = true; }
        else for (Map.Entry<String, Boolean> e : defaultCommands().entrySet())
            if (commands.putIfAbsent(e.getKey(), e.getValue()) == null) added = true;

        if (cooldownSeconds == null) { cooldownSeconds = defaultCooldowns(); added = true; }
        else for (Map.Entry<String, Integer> e : defaultCooldowns().entrySet())
            if (cooldownSeconds.putIfAbsent(e.getKey(), e.getValue()) == null) added = true;

        return added;
    }

    /** Write the current config to disk. Best-effort; never throws. */
    public void save() {
        try {
            Files.createDirectories(file().getParent());
            // Gson skips static fields, so only the instance settings are written.
            Files.writeString(file(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ZalbenoMod.LOGGER.warn("Failed to write zalbeno.json", e);
        }
    }
}
