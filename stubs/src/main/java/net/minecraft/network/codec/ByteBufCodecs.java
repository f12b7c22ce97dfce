// Stand-in for Minecraft's network codecs (net.minecraft.network.codec), not served by any registry: the basic codecs over a netty ByteBuf in the game's wire format.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Only these few codecs are defined here; Minecraft's ByteBufCodecs also has BYTE, SHORT, LONG,
 * BYTE_ARRAY, optional and many more.
 */
public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    StreamCodec<ByteBuf, Integer> INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            return buffer.readInt();
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            buffer.writeInt(value);
        }
    };

    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            return readVarInt(buffer);
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            writeVarInt(buffer, value);
        }
    };

    StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override
        public Long decode(ByteBuf buffer) {
            return readVarLong(buffer);
        }

        @Override
        public void encode(ByteBuf buffer, Long value) {
            writeVarLong(buffer, value);
        }
    };

    StreamCodec<ByteBuf, Float> FLOAT = new StreamCodec<>() {
        @Override
        public Float decode(ByteBuf buffer) {
            return buffer.readFloat();
        }

        @Override
        public void encode(ByteBuf buffer, Float value) {
            buffer.writeFloat(value);
        }
    };

    StreamCodec<ByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override
        public Double decode(ByteBuf buffer) {
            return buffer.readDouble();
        }

        @Override
        public void encode(ByteBuf buffer, Double value) {
            buffer.writeDouble(value);
        }
    };

    /** A VarInt byte count, then the UTF-8 bytes; at most 32767 characters. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /**
     * Private in this stub, while Minecraft's stringUtf8 is public, so no other length limit can
     * be asked for here.
     */
    private static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                return readUtf(buffer, maxLength);
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                writeUtf(buffer, value, maxLength);
            }
        };
    }

    /**
     * Private in this stub, while Minecraft's collection is public, so only list() and
     * list(maxSize) reach it.
     */
    private static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                int count = readCount(buffer, maxSize);
                C result = factory.apply(Math.min(count, 65536));
                for (int i = 0; i < count; i++) {
                    result.add(codec.decode(buffer));
                }
                return result;
            }

            @Override
            public void encode(B buffer, C value) {
                writeCount(buffer, value.size(), maxSize);
                for (V element : value) {
                    codec.encode(buffer, element);
                }
            }
        };
    }

    /** A VarInt element count, then each element; decodes into a mutable ArrayList. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(java.util.ArrayList::new, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(java.util.ArrayList::new, codec, maxSize);
    }

    /** A VarInt entry count, then key and value for each entry, decoded into the factory's map. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        // Minecraft also has a map overload taking a size limit; this stub has none, so the entry
        // count is bounded only by Integer.MAX_VALUE.
        return new StreamCodec<>() {
            @Override
            public M decode(B buffer) {
                int count = readCount(buffer, Integer.MAX_VALUE);
                M result = factory.apply(Math.min(count, 65536));
                for (int i = 0; i < count; i++) {
                    K key = keyCodec.decode(buffer);
                    V value = valueCodec.decode(buffer);
                    result.put(key, value);
                }
                return result;
            }

            @Override
            public void encode(B buffer, M value) {
                writeCount(buffer, value.size(), Integer.MAX_VALUE);
                value.forEach((k, v) -> {
                    keyCodec.encode(buffer, k);
                    valueCodec.encode(buffer, v);
                });
            }
        };
    }

    // -- wire helpers (VarInt, VarLong, UTF-8 strings, counts) ------------------------------

    private static int readCount(ByteBuf buffer, int maxSize) {
        int count = readVarInt(buffer);
        // This check is the stub's own; Minecraft's readCount tests only the upper bound and hands
        // a negative count on to the factory.
        if (count < 0) {
            throw new DecoderException("Negative element count: " + count);
        }
        if (count > maxSize) {
            throw new DecoderException(count + " elements exceeded max size of: " + maxSize);
        }
        return count;
    }

    private static void writeCount(ByteBuf buffer, int count, int maxSize) {
        if (count > maxSize) {
            throw new EncoderException(count + " elements exceeded max size of: " + maxSize);
        }
        writeVarInt(buffer, count);
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            // Underflow gives a DecoderException here; Minecraft's VarInt read has no such check,
            // so netty's readByte throws IndexOutOfBoundsException, and its too-big error is a
            // plain RuntimeException.
            if (!buffer.isReadable()) {
                throw new DecoderException("VarInt ended early");
            }
            if (shift >= 35) {
                throw new DecoderException("VarInt too big");
            }
            b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    private static long readVarLong(ByteBuf buffer) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            // As in readVarInt, Minecraft's VarLong read lets readByte throw on underflow and
            // reports a too-long value as a plain RuntimeException.
            if (!buffer.isReadable()) {
                throw new DecoderException("VarLong ended early");
            }
            if (shift >= 70) {
                throw new DecoderException("VarLong too big");
            }
            b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    private static void writeVarLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    private static String readUtf(ByteBuf buffer, int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt(buffer);
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (buffer.readableBytes() < length) {
            throw new DecoderException("Not enough bytes in buffer, expected " + length + ", but got "
                    + buffer.readableBytes());
        }
        String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
        buffer.skipBytes(length);
        if (value.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private static void writeUtf(ByteBuf buffer, String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
