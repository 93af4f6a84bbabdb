package com.zalbeno;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Asks the service for the newest mod version once at start, and tells joining
 * players when the running version is older.
 */
public final class UpdateChecker {

    private UpdateChecker() {}

    /** The newest version, or null when the check failed. Completes once. */
    private static final CompletableFuture<String> LATEST = new CompletableFuture<>();

    /** Start the background check (call once at start). */
    public static void check() {
        Async.io("update-check", () -> {
            try {
                String latest = ZalbenoApi.fetchLatestVersion();
                LATEST.complete(latest);
                if (latest != null && isNewer(latest, ZalbenoApi.modVersion())) {
                    ZalbenoMod.LOGGER.info("Zalbeno {} is available (running {})", latest, ZalbenoApi.modVersion());
                }
            } catch (Exception e) {
                LATEST.complete(null);
                ZalbenoMod.LOGGER.warn("Zalbeno update check failed", e);
            }
        });
    }

    /** On join: a clickable notice when a newer version is out (sent once the check has answered). */
    public static void notifyIfOutdated(ServerPlayer player, MinecraftServer server) {
        LATEST.thenAccept(latest -> {
            String running = ZalbenoApi.modVersion();
            if (latest == null || !isNewer(latest, running)) return;
            String url = ZalbenoConfig.siteBase() + "/download";
            Component msg = Component.literal("Zalbeno " + latest + " is available (you have " + running + "). ")
                .append(Component.literal("[Download]").setStyle(Style.EMPTY
                    .withColor(TextColor.fromRgb(0x4DA6FF)).withUnderlined(true)
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(url)))));
            server.execute(() -> {
                // The check may answer after the player has already left.
                if (server.getPlayerList().getPlayer(player.getUUID()) != null) player.sendSystemMessage(msg);
            });
        });
    }

    /** Dotted-number comparison: "1.10.0" is newer than "1.9.2"; a missing part counts as 0. */
    static boolean isNewer(String latest, String running) {
        String[] a = latest.trim().split("\\."), b = running.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0, y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int leadingNumber(String part) {
        int n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && n < 100_000_000; i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }
}
