package com.zalbeno;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache of every palette tag for command autocompletion.
 * Fetched from the API on a background thread, refreshed periodically.
 */
public final class TagStore {
    private static volatile List<String> cache = List.of();
    private static volatile long fetchedAt = 0;
    private static final AtomicBoolean inflight = new AtomicBoolean(false);
    private static final long TTL_MS = 10 * 60_000L; // refresh at most every 10 minutes

    private TagStore() {}

    /** Prime the cache off the main thread (call once at startup). */
    public static void warm() {
        maybeRefresh();
    }

    /** Current tag list — possibly empty on first call; never blocks. */
    public static List<String> get() {
        maybeRefresh();
        return cache;
    }

    private static void maybeRefresh() {
        // An empty cache always refetches, so get() keeps retrying until a non-empty list arrives.
        if (!cache.isEmpty() && System.currentTimeMillis() - fetchedAt < TTL_MS) return;
        // The CAS allows at most one fetch at a time.
        if (!inflight.compareAndSet(false, true)) return; // already fetching
        Async.io("tags", () -> {
            try {
                List<String> fresh = ZalbenoApi.fetchTags();
                // An empty result is not stored and does not advance fetchedAt, so the next call
                // tries again.
                if (!fresh.isEmpty()) {
                    cache = fresh;
                    fetchedAt = System.currentTimeMillis();
                    ZalbenoMod.LOGGER.info("Loaded {} palette tags", fresh.size());
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Could not load palette tags for autocomplete", e);
            } finally {
                // Cleared in finally, so a failed fetch does not block later ones.
                inflight.set(false);
            }
        });
    }
}
