/*
 * Keeps a map from player UUID to API token in memory and mirrors it to tokens.json under Fabric's
 * config directory. load fills the map from the file and records the file path; put and remove
 * change the map and then rewrite the whole file through save, while get reads the map without
 * taking the class lock. load must run before put or remove, since save writes to the path that
 * load sets.
 */
package com.zalbeno;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tiny persistent store mapping a player's UUID → Zalbeno API token.
 * File lives at Fabric's config dir: <.minecraft>/config/zalbeno/tokens.json
 */
public final class TokenStore {
    private static final Gson GSON = new Gson();
    /**
     * A concurrent map lets get read without the class lock while the synchronized mutators change
     * entries.
     */
    private static final Map<UUID, String> TOKENS = new ConcurrentHashMap<>();
    /**
     * Set only by load; save resolves the directory and temp file against it.
     */
    private static Path file;

    private TokenStore() {}

    public static synchronized void load() {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("zalbeno");
        file = dir.resolve("tokens.json");
        try {
            if (Files.exists(file)) {
                // Keys are UUID strings in a JSON object; Gson returns null for empty file
                // content, which the next line skips.
                Map<String, String> map = GSON.fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType());
                // A malformed key makes UUID.fromString throw; the catch below logs it, and
                // entries already put stay in the map.
                if (map != null) map.forEach((k, v) -> TOKENS.put(UUID.fromString(k), v));
            }
        } catch (Exception e) {
            ZalbenoMod.LOGGER.warn("Failed to load Zalbeno tokens", e);
        }
    }

    public static String get(UUID uuid) {
        return TOKENS.get(uuid);
    }

    public static synchronized void put(UUID uuid, String token) {
        TOKENS.put(uuid, token);
        save();
    }

    /** Drop a player's token, saving only if one was stored. */
    public static synchronized void remove(UUID uuid) {
        // Map.remove returns the previous value, so an unknown UUID leaves the file untouched.
        if (TOKENS.remove(uuid) != null) save();
    }

    private static void save() {
        try {
            Files.createDirectories(file.getParent());
            // Written with string keys so it round-trips through the Map<String, String> that load
            // reads.
            Map<String, String> map = new HashMap<>();
            TOKENS.forEach((k, v) -> map.put(k.toString(), v));
            // Write to a temp file and move it over, atomically where supported.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // A crash during this write leaves only the temp file damaged; the existing
            // tokens.json stays intact until the move.
            Files.writeString(tmp, GSON.toJson(map));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Without atomic move support, the replace still happens, just not as a single
                // step.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Only logged: the in-memory map keeps the change, so it reaches disk only when a
            // later save succeeds.
            ZalbenoMod.LOGGER.warn("Failed to save Zalbeno tokens", e);
        }
    }
}
