/*
 * Describes a server-to-client packet that carries an analysis heading and its pre-formatted
 * lines, with the codec that serialises it. write emits the heading, then the lines as a
 * length-prefixed list of strings, and read consumes them in the same order, so the two must
 * change together.
 */
package com.zalbeno;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sent server → client with a /palette analyze result: a heading and its
 * pre-formatted lines.
 */
public record OpenAnalysisPayload(String heading, List<String> blocks) implements CustomPacketPayload {

    public static final Type<OpenAnalysisPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zalbeno", "open_analysis"));

    public static final StreamCodec<FriendlyByteBuf, OpenAnalysisPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            buf -> read(buf)
    );

    private static void write(FriendlyByteBuf buf, OpenAnalysisPayload p) {
        buf.writeUtf(p.heading());
        buf.writeCollection(p.blocks(), (b, id) -> b.writeUtf(id));
    }

    private static OpenAnalysisPayload read(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the heading is read first, where write placed
        // it.
        return new OpenAnalysisPayload(buf.readUtf(), buf.readList(b -> b.readUtf()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
