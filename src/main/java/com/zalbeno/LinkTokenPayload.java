package com.zalbeno;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries the player's Zalbeno sync token server-&rarr;client. An empty token
 * means the link is cleared.
 */
public record LinkTokenPayload(String token) implements CustomPacketPayload {

    public static final Type<LinkTokenPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zalbeno", "link_token"));

    public static final StreamCodec<FriendlyByteBuf, LinkTokenPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.token()),
            buf -> new LinkTokenPayload(buf.readUtf())
    );

    /**
     * One immutable instance is reused for every clear, since the record never changes.
     */
    public static final LinkTokenPayload CLEARED = new LinkTokenPayload("");

    /** Push the player's current token (or a cleared one) to their client. */
    public static void syncTo(ServerPlayer player) {
        // Clients that haven't registered this payload type get nothing, not even a cleared token.
        if (!ServerPlayNetworking.canSend(player, TYPE)) return;
        String token = TokenStore.get(player.getUUID());
        // A null from TokenStore is sent as the shared empty CLEARED payload, so the codec never
        // sees a null string.
        ServerPlayNetworking.send(player, token == null ? CLEARED : new LinkTokenPayload(token));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
