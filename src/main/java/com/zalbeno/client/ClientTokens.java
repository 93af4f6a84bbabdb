package com.zalbeno.client;

/**
 * The link token the server pushed to this client (LinkTokenPayload), used for
 * the client's own calls to the Zalbeno API. Null while not linked.
 */
public final class ClientTokens {
    /** Set on the client thread, read by background requests too, hence volatile. */
    private static volatile String token;

    private ClientTokens() {}

    /** The current token, or null when none was pushed or it was cleared. */
    public static String get() {
        return token;
    }

    /** Take a pushed token; an empty one clears the link. */
    static void set(String pushed) {
        token = pushed == null || pushed.isEmpty() ? null : pushed;
    }
}
