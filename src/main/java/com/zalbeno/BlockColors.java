package com.zalbeno;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Vanilla block -> representative colour cache (block id -> 0xRRGGBB),
 * fetched from the service and re-fetched after a TTL.
 *
 * <p>Refresh is guarded against overlapping requests and keeps stale data on
 * failure.
 */
public final class BlockColors {

    /**
     * Static-only cache; the private constructor blocks instances.
     */
    private BlockColors() {}

    /** Current snapshot; swapped atomically on refresh. */
    private static volatile Map<String, Integer> cache = null;

    /** When the current snapshot was fetched (0 = never). */
    private static volatile long fetchedAt = 0L;

    private static final AtomicBoolean inflight = new AtomicBoolean(false);

    /** Re-fetch this often (5 min). */
    private static final long TTL_MS = 5 * 60 * 1000L;

    /** Kick off a non-blocking fetch if needed (idempotent). */
    public static void warm() {
        maybeRefresh();
    }

    /** Representative colour for a vanilla block, or {@code fallback}. */
    public static int colorOf(String blockId, int fallback) {
        maybeRefresh();
        // Read the volatile once so the null check and the lookup use the same snapshot.
        Map<String, Integer> c = cache;
        if (c == null) return fallback;
        Integer v = c.get(blockId);
        return v != null ? v : fallback;
    }

    /** Re-fetch if there's no snapshot yet or the TTL expired, unless one is already in flight. */
    private static void maybeRefresh() {
        Map<String, Integer> c = cache;
        // An empty or missing snapshot always re-fetches. Otherwise, fetched at time t, a call at
        // t + 299999 ms uses the cache and one at t + 300000 re-fetches.
        if (c != null && !c.isEmpty() && System.currentTimeMillis() - fetchedAt < TTL_MS) return;
        // Only the caller that flips false to true starts a fetch; the rest return at once and
        // read whatever snapshot exists.
        if (!inflight.compareAndSet(false, true)) return;
        Async.io("colors", () -> {
            try {
                Map<String, Integer> fresh = ZalbenoApi.fetchBlockColors();
                // An empty reply keeps the old snapshot and its timestamp, so the next call tries
                // again.
                if (!fresh.isEmpty()) {
                    cache = fresh;
                    fetchedAt = System.currentTimeMillis();
                    ZalbenoMod.LOGGER.info("Loaded {} block colours", fresh.size());
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Could not load block colours; swatches use a fallback for now", e);
            } finally {
                // Cleared in finally so a failed fetch never blocks later refreshes.
                inflight.set(false);
            }
        });
    }
}
