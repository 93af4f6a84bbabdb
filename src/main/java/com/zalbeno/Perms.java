package com.zalbeno;

import java.lang.reflect.Method;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command permissions. With the Fabric Permissions API present every node can be
 * overridden by a permissions mod; without it, each command keeps its default.
 *
 * The API's check method is resolved reflectively, so the mod also runs when the
 * API is absent.
 */
public final class Perms {
    private static final String PREFIX = "zalbeno.command.";

    /**
     * Volatile because resolve() writes it after checkMethod inside the lock. A reader that sees
     * true also sees the final checkMethod.
     */
    private static volatile boolean resolved;
    private static Method checkMethod;

    private Perms() {}

    private static void resolve() {
        if (resolved) return;
        synchronized (Perms.class) {
            if (resolved) return;
            try {
                Class<?> perms = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
                checkMethod = findCheck(perms);
            } catch (Throwable t) {
                // Any failure, including a missing class or a linkage error, leaves the API
                // unused. It is never retried.
                checkMethod = null;
            }
            resolved = true;
        }
    }

    /**
     * Returns null when neither signature exists, which check() treats the same as the API being
     * absent.
     */
    private static Method findCheck(Class<?> perms) {
        // Try each source type the check method may be declared against.
        for (Class<?> sourceType : new Class<?>[] { CommandSourceStack.class, SharedSuggestionProvider.class }) {
            try {
                return perms.getMethod("check", sourceType, String.class, boolean.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /** Whether {@code source} may run {@code zalbeno.command.<node>}. */
    public static boolean check(CommandSourceStack source, String node, int defaultLevel) {
        // Computed first so it can go to the permissions API as the fallback value.
        boolean def = hasOpLevel(source, defaultLevel);
        resolve();
        Method m = checkMethod;
        if (m != null) {
            try {
                return (Boolean) m.invoke(null, source, PREFIX + node, def);
            } catch (Throwable ignored) {
                // Fall back to the default on any failure.
            }
        }
        return def;
    }

    private static boolean hasOpLevel(CommandSourceStack source, int level) {
        // Level 0 or below allows every source. Any higher level only asks whether a player source
        // is an op, and the op's own level is not compared. Non-player sources get false.
        if (level <= 0) return true;
        ServerPlayer pl = source.getPlayer();
        return pl != null && source.getServer().getPlayerList().isOp(pl.nameAndId());
    }
}
