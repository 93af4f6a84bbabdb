// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the game's wire encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private byte[] data = new byte[64];
    private int writer;
    private int reader;

    private void put(int b) {
        if (writer == data.length) data = Arrays.copyOf(data, writer * 2);
        data[writer++] = (byte) b;
    }

    private byte get() {
        if (reader >= writer) throw new IndexOutOfBoundsException("Read past the end of the buffer (" + writer + " bytes)");
        return data[reader++];
    }

    public int readableBytes() {
        return writer - reader;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put(value & 0x7F | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s) {
        if (s.length() > MAX_STRING) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + MAX_STRING + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) put(b);
        return this;
    }

    public String readUtf() {
        int len = readVarInt();
        // The game's readUtf throws a DecoderException and also rejects a decoded string longer
        // than 32767 characters; this stub throws IllegalStateException and checks only the byte
        // length.
        if (len < 0 || len > MAX_STRING * 3 || len > readableBytes())
            throw new IllegalStateException("Bad string length " + len + " (" + readableBytes() + " bytes left)");
        String s = new String(data, reader, len, StandardCharsets.UTF_8);
        reader += len;
        return s;
    }

    /** A position packed into one long: x 26 bits, z 26 bits, y 12 bits. */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        long v = ((long) pos.getX() & 0x3FFFFFFL) << 38 | ((long) pos.getZ() & 0x3FFFFFFL) << 12 | pos.getY() & 0xFFFL;
        for (int i = 56; i >= 0; i -= 8) put((int) (v >>> i));
        return this;
    }

    public BlockPos readBlockPos() {
        long v = 0;
        for (int i = 0; i < 8; i++) v = v << 8 | get() & 0xFF;
        return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
    }

    public <T> void writeCollection(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) {
        writeVarInt(items.size());
        for (T t : items) writer.accept(this, t);
    }

    public <T> List<T> readList(Function<FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    public <T> void writeOptional(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) {
        put(value.isPresent() ? 1 : 0);
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <T> Optional<T> readOptional(Function<FriendlyByteBuf, T> reader) {
        return get() != 0 ? Optional.of(reader.apply(this)) : Optional.empty();
    }
}
