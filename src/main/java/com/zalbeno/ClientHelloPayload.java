package com.zalbeno;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sent client → server, advertising the mod's {@link #featureVersion}. The server
 * remembers it per player so client-rendered features go only to new-enough clients.
 */
public record ClientHelloPayload(int featureVersion) implements CustomPacketPayload {

    public static final Type<ClientHelloPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zalbeno", "client_hello"));

    /**
     * The version travels as a VarInt, so small version numbers take one byte; reader and writer
     * must use the same encoding.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientHelloPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.featureVersion()),
            buf -> new ClientHelloPayload(buf.readVarInt())
    );

    /**
     * Keyed by player UUID. Entries stay until forget is called, so a player who never sent a
     * hello has no entry at all rather than a version of 0.
     */
    private static final Map<UUID, Integer> VERSIONS = new ConcurrentHashMap<>();

    static void remember(UUID uuid, int featureVersion) { VERSIONS.put(uuid, featureVersion); }

    static void forget(UUID uuid) { VERSIONS.remove(uuid); }

    /** True if this player's client renders our block-glyph font (feature version >= 1). */
    public static boolean hasBlockFont(UUID uuid) {
        Integer v = VERSIONS.get(uuid);
        // A missing entry (no hello yet, or forgotten) counts the same as a version below 1: no
        // block font.
        return v != null && v >= 1;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
