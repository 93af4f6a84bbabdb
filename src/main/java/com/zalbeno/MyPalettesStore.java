package com.zalbeno;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player cache of the player's own palettes, maintained for command autocomplete
 * so a suggestion lookup is a cheap, safe map read that never touches the network and
 * introduces no new blocking surface.
 *
 * It is filled asynchronously by {@link #maybeRefresh}: at most one in-flight refresh per
 * player, run in the background, writing into a concurrent map. Suggestion providers
 * read the current snapshot via {@link #get} and return immediately. An empty or stale result
 * until the first fetch lands simply means no suggestions for a moment. A refresh refetches
 * whenever the cache is older than {@link #TTL_MS}.
 */
public final class MyPalettesStore {

    /** Refetch a player's list if it is older than this. */
    private static final long TTL_MS = 30_000L;

    /**
     * Entries are never removed here. invalidate only clears the timestamp, so the old list keeps
     * serving suggestions while a refetch runs.
     */
    private static final Map<UUID, List<ZalbenoApi.PaletteSummary>> CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> FETCHED_AT = new ConcurrentHashMap<>();
    private static final Set<UUID> INFLIGHT = ConcurrentHashMap.newKeySet();

    private MyPalettesStore() {}

    /** Cached snapshot for the player, or empty when unknown. Never blocks. */
    public static List<ZalbenoApi.PaletteSummary> get(UUID uuid) {
        return CACHE.getOrDefault(uuid, List.of());
    }

    /** Mark a player's cached list stale so the next refresh refetches it. */
    public static void invalidate(UUID uuid) {
        FETCHED_AT.remove(uuid);
    }

    /**
     * Refresh the player's list in the background, but only if it is missing or stale and no
     * refresh is already in flight. No-op without a token. Safe to call on every join.
     */
    public static void maybeRefresh(UUID uuid, String token) {
        // Without a token nothing is fetched and any cached list is left as is.
        if (token == null) return;
        Long at = FETCHED_AT.get(uuid);
        // For example, a list fetched at 10_000 ms is kept until 39_999 ms and refetched from
        // 40_000 ms onward.
        if (at != null && System.currentTimeMillis() - at < TTL_MS) return;
        // Set.add is the atomic claim: it returns false if another refresh already holds this
        // player.
        if (!INFLIGHT.add(uuid)) return; // another refresh for this player is already running
        // 0 marks this fetch as running; an invalidate meanwhile removes the mark.
        FETCHED_AT.put(uuid, 0L);
        Async.io("mypalettes", () -> {
            try {
                CACHE.put(uuid, ZalbenoApi.fetchMyPalettes(token));
                // The timestamp is set only after a successful fetch, so a failed fetch is retried
                // on the next call rather than after the TTL; nor is it set when an invalidate came
                // meanwhile, so the list fetched before that change is refetched on the next call.
                FETCHED_AT.replace(uuid, 0L, System.currentTimeMillis());
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Could not load your palettes for autocomplete", e);
            } finally {
                // The claim is released even on failure; otherwise this player could never refresh
                // again.
                INFLIGHT.remove(uuid);
            }
        });
    }
}
