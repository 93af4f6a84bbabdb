package com.zalbeno;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Vanilla block -> texture cache, fetched from the service and refreshed on a
 * TTL. Null until the first fetch lands, or when offline.
 */
public final class BlockTextures {

    private BlockTextures() {}

    /** Current snapshot; swapped atomically on refresh. */
    private static volatile Map<String, String> cache = null;

    /** When the current snapshot was fetched (0 = never). */
    private static volatile long fetchedAt = 0L;

    private static final AtomicBoolean inflight = new AtomicBoolean(false);

    /** Re-fetch this often (30 min). */
    private static final long TTL_MS = 30 * 60 * 1000L;

    /** Kick off a non-blocking fetch if needed (idempotent). */
    public static void warm() {
        // Only starts a fetch; the cache may still be null when this returns.
        maybeRefresh();
    }

    /** Texture for a block, or null. */
    public static String textureOf(String blockId) {
        maybeRefresh();
        Map<String, String> c = cache;
        // Null both before the first successful fetch and for ids missing from the snapshot.
        return c == null ? null : c.get(blockId);
    }

    /** Re-fetch if there's no snapshot yet or the TTL expired, unless one is already in flight. */
    private static void maybeRefresh() {
        Map<String, String> c = cache;
        // An empty or missing snapshot always re-fetches. Otherwise the 30-minute TTL applies:
        // fetched at t, a call at t + 1800000 ms re-fetches.
        if (c != null && !c.isEmpty() && System.currentTimeMillis() - fetchedAt < TTL_MS) return;
        // Only one fetch at a time; losers return and read the current snapshot, which may be
        // null.
        if (!inflight.compareAndSet(false, true)) return;
        Async.io("block-textures", () -> {
            try {
                Map<String, String> fresh = ZalbenoApi.fetchBlockTextures();
                // An empty reply keeps the old snapshot and its timestamp, so the next call
                // retries.
                if (!fresh.isEmpty()) {
                    cache = fresh;
                    fetchedAt = System.currentTimeMillis();
                    ZalbenoMod.LOGGER.info("Loaded {} block textures", fresh.size());
                }
            } catch (Exception e) {
                ZalbenoMod.LOGGER.warn("Could not load block textures; chat uses coloured squares for now", e);
            } finally {
                // Released in finally so an exception never leaves refreshes blocked.
                inflight.set(false);
            }
        });
    }
}
