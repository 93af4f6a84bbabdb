/*
 * Carries the scanner selection's two optional corners and a dimension string from server to
 * client. The stream codec writes each corner as an optional block position, then the dimension,
 * and reading consumes them in that same order, so both must change together. The cleared signal
 * sends both corners empty with an empty dimension.
 */
package com.zalbeno;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C: corner positions for the Palette Scanner, so the client can render the
 * selection box. Empty corners clear the selection.
 */
public record CaptureSelectionPayload(Optional<BlockPos> pos1, Optional<BlockPos> pos2,
                                      String dimension) implements CustomPacketPayload {

    /**
     * The server checks whether a player can receive this type before sending, so a client must
     * register this exact id.
     */
    public static final Type<CaptureSelectionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zalbeno", "capture_selection"));

    public static final StreamCodec<FriendlyByteBuf, CaptureSelectionPayload> STREAM_CODEC =
            StreamCodec.of(CaptureSelectionPayload::write, CaptureSelectionPayload::read);

    /** The selection-cleared signal. */
    public static final CaptureSelectionPayload CLEARED =
            new CaptureSelectionPayload(Optional.empty(), Optional.empty(), "");

    private static void write(FriendlyByteBuf buf, CaptureSelectionPayload p) {
        // Each corner is written as a presence flag plus, when set, its position, so one corner
        // can travel unset.
        buf.writeOptional(p.pos1(), (b, pos) -> b.writeBlockPos(pos));
        buf.writeOptional(p.pos2(), (b, pos) -> b.writeBlockPos(pos));
        buf.writeUtf(p.dimension());
    }

    private static CaptureSelectionPayload read(FriendlyByteBuf buf) {
        return new CaptureSelectionPayload(
                buf.readOptional(b -> b.readBlockPos()),
                buf.readOptional(b -> b.readBlockPos()),
                buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
