package com.zalbeno.client;

import com.zalbeno.Async;
import com.zalbeno.ZalbenoApi;
import com.zalbeno.ZalbenoMod;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-wide like state per palette, shared by every card and the detail
 * screen. A toggle shows at once and is then settled by the service's answer.
 */
public final class LikeStore {
    private static final class Entry {
        boolean liked;
        int count;
        // The values a card last reported from the service. A card reporting the same stale
        // values again (every rebuild does) must not undo a toggle made since.
        boolean seenLiked;
        int seenCount;
        /** Toggles still waiting for the service; seeds are ignored meanwhile. */
        int pending;
    }

    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();

    private LikeStore() {}

    /** Record what the service said about a palette, unless it is what it said last time. */
    public static synchronized void seed(int shortId, int likeCount, boolean liked) {
        Entry e = ENTRIES.get(shortId);
        if (e == null) {
            e = new Entry();
            ENTRIES.put(shortId, e);
        } else if (e.pending > 0 || (e.seenLiked == liked && e.seenCount == likeCount)) {
            e.seenLiked = liked;
            e.seenCount = likeCount;
            return;
        }
        e.liked = e.seenLiked = liked;
        e.count = e.seenCount = likeCount;
    }

    public static synchronized boolean isLiked(int shortId) {
        Entry e = ENTRIES.get(shortId);
        return e != null && e.liked;
    }

    public static synchronized int count(int shortId, int fallback) {
        Entry e = ENTRIES.get(shortId);
        return e == null ? fallback : e.count;
    }

    /**
     * Flip the like now, then send it in the background. Status 200 gives the service's own
     * liked flag and count; a failed call or an error answer flips it back.
     */
    public static void toggle(int shortId, int fallbackCount) {
        boolean nowLiked;
        synchronized (LikeStore.class) {
            Entry e = ENTRIES.computeIfAbsent(shortId, id -> {
                Entry fresh = new Entry();
                fresh.count = fresh.seenCount = fallbackCount;
                return fresh;
            });
            e.liked = !e.liked;
            e.count = Math.max(0, e.count + (e.liked ? 1 : -1));
            e.pending++;
            nowLiked = e.liked;
        }
        // Read here, on the calling thread, like the screens do before going async.
        String token = ClientTokens.get();
        Async.io("like", () -> {
            ZalbenoApi.LikeResult r = null;
            try {
                r = ZalbenoApi.likePalette(token, shortId);
            } catch (Exception ex) {
                ZalbenoMod.LOGGER.warn("Like failed for #{}", shortId, ex);
            }
            settle(shortId, nowLiked, r);
        });
    }

    private static synchronized void settle(int shortId, boolean wanted, ZalbenoApi.LikeResult r) {
        Entry e = ENTRIES.get(shortId);
        e.pending--;
        if (r != null && r.statusCode() == 200) {
            e.liked = r.liked();
            e.count = r.likeCount();
        } else if (e.liked == wanted) {
            // Undo only this toggle's flip; a later toggle may already have flipped it back.
            e.liked = !wanted;
            e.count = Math.max(0, e.count + (wanted ? -1 : 1));
        }
    }
}
