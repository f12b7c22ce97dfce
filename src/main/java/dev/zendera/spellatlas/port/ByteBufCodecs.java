/*
 * Provides StreamCodec constants and factories for reading and writing common values on a ByteBuf.
 * Fixed-width primitives call ByteBuf directly, while variable-length values, strings and UUIDs go
 * through a FriendlyByteBuf obtained from wrap. list and map write a size prefix and then each
 * element in order, and their decoders read back in the same order. Both decoders limit the
 * initial capacity to 65536, so a large declared size does not preallocate a huge collection. Only
 * list also rejects sizes above a limit.
 */
package dev.zendera.spellatlas.port;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Common network codecs, built on {@link FriendlyByteBuf} where it offers the encoding.
 */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /**
     * Reuses the buffer when it already is a FriendlyByteBuf. Otherwise the wrapper delegates to
     * buf, so reads and writes move the original buffer's indexes.
     */
    private static FriendlyByteBuf wrap(ByteBuf buf) {
        return buf instanceof FriendlyByteBuf friendly ? friendly : new FriendlyByteBuf(buf);
    }

    /**
     * Fixed widths: boolean 1 byte, int 4, double 8, float 4.
     */
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
            StreamCodec.of((buf, v) -> wrap(buf).m_130130_(v), buf -> wrap(buf).m_130242_());
    public static final StreamCodec<ByteBuf, Long> VAR_LONG =
            StreamCodec.of((buf, v) -> wrap(buf).m_130103_(v), buf -> wrap(buf).m_130258_());
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 =
            StreamCodec.of((buf, v) -> wrap(buf).m_130070_(v), buf -> wrap(buf).m_130277_());
    /**
     * Packs the position into one long and writes it as 8 fixed bytes, without wrap.
     */
    public static final StreamCodec<ByteBuf, BlockPos> BLOCK_POS =
            StreamCodec.of((buf, pos) -> buf.writeLong(pos.m_121878_()), buf -> BlockPos.m_122022_(buf.readLong()));
    public static final StreamCodec<ByteBuf, UUID> UUID =
            StreamCodec.of((buf, id) -> wrap(buf).m_130077_(id), buf -> wrap(buf).m_130259_());

    /** An unbounded list, VarInt length-prefixed. */
    public static <B extends ByteBuf, V> Function<StreamCodec<B, V>, StreamCodec<B, List<V>>> list() {
        // With Integer.MAX_VALUE the size check in the decoder can never fail, since the size is
        // read as an int.
        return list(Integer.MAX_VALUE);
    }

    /** A list capped at {@code max} elements — decoding more throws a {@link DecoderException}. */
    public static <B extends ByteBuf, V> Function<StreamCodec<B, V>, StreamCodec<B, List<V>>> list(int max) {
        // Returns a function so a limit can be applied to any element codec, as in
        // list(16).apply(INT).
        return element -> StreamCodec.of(
                (buf, list) -> {
                    // The size goes first because the decoder reads it before any element.
                    wrap(buf).m_130130_(list.size());
                    for (V v : list) {
                        element.encode(buf, v);
                    }
                },
                buf -> {
                    int size = wrap(buf).m_130242_();
                    // With max 16 and an incoming size of 17, decoding throws before any element
                    // is read.
                    if (size > max) {
                        throw new DecoderException(size + " elements exceed the maximum of " + max);
                    }
                    // A declared size of 1,000,000 preallocates 65536 slots, and the list grows
                    // only as elements actually decode.
                    List<V> list = new ArrayList<>(Math.min(size, 65536));
                    for (int i = 0; i < size; i++) {
                        // If the buffer holds fewer elements than the size claims, the underlying
                        // read throws when it runs out of bytes.
                        list.add(element.decode(buf));
                    }
                    return list;
                });
    }

    /** A map with a VarInt size prefix and entries in iteration order. */
    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return StreamCodec.of(
                (buf, map) -> {
                    wrap(buf).m_130130_(map.size());
                    // Entries are written in the map's iteration order. The decoder reinserts
                    // them, so order is kept only if the factory builds an ordered map.
                    map.forEach((k, v) -> {
                        keys.encode(buf, k);
                        values.encode(buf, v);
                    });
                },
                buf -> {
                    int size = wrap(buf).m_130242_();
                    // The factory receives the capped size as a capacity hint, not the declared
                    // size.
                    M map = factory.apply(Math.min(size, 65536));
                    for (int i = 0; i < size; i++) {
                        K k = keys.decode(buf);
                        // The key is decoded before its value, matching the encoder. A repeated
                        // key keeps the later value.
                        map.put(k, values.decode(buf));
                    }
                    return map;
                });
    }
}
