/*
 * Describes a server-to-client packet that carries a palette title and its block ids, with the
 * codec that puts it on the wire and a send helper. The codec writes the title and then a
 * length-prefixed list of strings, and reads them back in that order.
 */
package com.zalbeno;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sent server → client when a player loads a palette, carrying its title and block ids.
 */
public record LoadedPalettePayload(String title, List<String> blocks) implements CustomPacketPayload {

    public static final Type<LoadedPalettePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zalbeno", "loaded_palette"));

    public static final StreamCodec<FriendlyByteBuf, LoadedPalettePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            buf -> read(buf)
    );

    private static void write(FriendlyByteBuf buf, LoadedPalettePayload p) {
        buf.writeUtf(p.title());
        buf.writeCollection(p.blocks(), (b, id) -> b.writeUtf(id));
    }

    private static LoadedPalettePayload read(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the title is read before the list, matching
        // the order in which write emits them.
        return new LoadedPalettePayload(buf.readUtf(), buf.readList(b -> b.readUtf()));
    }

    /** Tell this player's client about a loaded palette (no-op if the client can't receive it). */
    static void sendTo(ServerPlayer player, String title, List<String> blocks) {
        // Returns early when the client has not advertised this payload channel.
        if (!ServerPlayNetworking.canSend(player, TYPE)) return;
        ServerPlayNetworking.send(player, new LoadedPalettePayload(title, blocks));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
