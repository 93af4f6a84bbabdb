package com.zalbeno;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Single source of truth for the majority of player-facing message strings. lookups are
 * {@code Messages.get("key", args...)} with {@code {0}} {@code {1}} placeholders. 
 *
 * The strings ship as defaults in {@link #DEFAULTS}; on first load it writes
 * them out as {@code zalbeno-lang.json}. To change wording or translate a
 * server, edit that file, any key missing from it falls back to the default here, so
 * older config files keep working as new messages are added.
 */
public final class Messages {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Default copy, every key the mod ships with. Keys are stable identifiers; only the
    // right-hand value is what players see. Placeholders: {0}, {1}, ... 
    private static final Map<String, String> DEFAULTS = defaults();

    /**
     * volatile so the map published by load is visible to get's unlocked null check on other
     * threads.
     */
    private static volatile Map<String, String> active; // defaults merged with config

    private Messages() {}

    private static Map<String, String> defaults() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("not_player", "Run this as a player.");

        m.put("unreachable", "Could not reach Zalbeno at {0}. Try again later.");

        // Reactive link guidance.
        m.put("link_prompt", "Link your account first - click to run /palette link");
        m.put("link_expired", "Your link expired. Run /palette link to reconnect.");

        // Rate limits.
        m.put("too_fast", "You're doing that too fast - try again in {0}s.");
        m.put("cooldown", "Please wait {0}s before doing that again.");

        return m;
    }

    /** 
     * Localised / overridden text for {@code key}, with {@code {0}}/{@code {1}}
     * placeholders filled from {@code args}.
     */
    public static String get(String key, Object... args) {
        // Read the field once into a local so the whole lookup uses a single map.
        Map<String, String> current = active;
        if (current == null) current = load();
        // An unknown key falls back to its default, then to the key itself, so a missing entry
        // shows the key text instead of null.
        String tmpl = current.getOrDefault(key, DEFAULTS.getOrDefault(key, key));
        for (int i = 0; i < args.length; i++) {
            // Placeholders are replaced literally, in index order. A placeholder with no matching
            // argument stays visible, extra arguments are ignored, and an argument whose text
            // contains a later placeholder such as {1} is substituted again.
            tmpl = tmpl.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return tmpl;
    }

    /**
     *  Load the config from disk, writing the defaults on first run, and merge any
     *  configured overrides on top. Missing keys fall back to {@link #DEFAULTS}.
     */
    private static synchronized Map<String, String> load() {
        // Checked again under the lock so only the first caller reads or writes the file.
        if (active != null) return active;
        Path path = FabricLoader.getInstance().getConfigDir().resolve("zalbeno-lang.json");
        // Start from the defaults so keys absent from the file still resolve.
        Map<String, String> merged = new LinkedHashMap<>(DEFAULTS);
        try {
            if (Files.exists(path)) {
                Map<String, String> over = GSON.fromJson(
                        Files.readString(path, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                // Gson returns null for an empty file, which leaves plain defaults.
                if (over != null) merged.putAll(over);
            } else {
                // First run write the defaults so the file exists to copy / translate / edit.
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(DEFAULTS), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // A read, parse or write failure still falls through with the defaults. That result is
            // cached below, so later get calls don't retry the file.
            ZalbenoMod.LOGGER.warn("Failed to load zalbeno-lang.json; using defaults", e);
        }
        active = merged;
        return merged;
    }
}
