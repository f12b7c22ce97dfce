// Stand-in for Mojang's DataFixerUpper serialization (com.mojang.serialization), not served by any registry: reads and writes some fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Puts this codec's fields of input into out. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                DataResult<Map<String, T>> fields = self.encode(input, ops, new LinkedHashMap<>());
                return fields.flatMap(f -> {
                    Map<T, T> values = new LinkedHashMap<>();
                    f.forEach((k, v) -> values.put(ops.createString(k), v));
                    return ops.mergeToMap(prefix, values);
                });
            }

            @Override
            public String toString() {
                return "MapCodec[" + self + "]";
            }
        };
    }
}
