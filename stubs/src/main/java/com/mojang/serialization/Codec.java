// Stand-in for Mojang's DataFixerUpper serialization (com.mojang.serialization), not served by any registry: encodes values to and decodes them from any DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * DataFixerUpper's Codec extends Encoder and Decoder and has many more combinators; this stub
 * declares decode and encode itself and offers only the ones below.
 */
public interface Codec<A> {

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                       Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> Codec.<S>widen(to.apply(p.getFirst()))
                        .map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return Codec.<A>widen(from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X> DataResult<X> widen(DataResult<? extends X> result) {
        return (DataResult<X>) result;
    }

    /** A required field of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, input).map(v -> {
                    out.put(name, v);
                    return out;
                });
            }
        };
    }

    /** A field that may be absent; present but unreadable is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return self.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) {
                    return DataResult.success(out);
                }
                return self.encodeStart(ops, input.get()).map(v -> {
                    out.put(name, v);
                    return out;
                });
            }
        };
    }

    /** A field that reads as defaultValue when absent and is left out when it equals defaultValue. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return optional.decode(ops, input).map(o -> o.orElse(defaultValue));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return optional.encode(Objects.equals(input, defaultValue) ? Optional.empty() : Optional.of(input),
                        ops, out);
            }
        };
    }

    static <E> Codec<List<E>> list(Codec<E> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                // Decoding here yields a mutable ArrayList and always sets the pair's second half
                // to ops.empty(); DataFixerUpper's list codec returns an immutable list and puts
                // the elements it failed to read, as a list, in that second half.
                return ops.getStream(input).flatMap(stream -> {
                    List<E> read = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> elementCodec.parse(ops, t).resultOrPartial(errors::add).ifPresent(read::add));
                    Pair<List<E>, T> pair = Pair.of(read, ops.empty());
                    return errors.isEmpty() ? DataResult.success(pair)
                            : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }

            @Override
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                List<T> written = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (E e : input) {
                    elementCodec.encodeStart(ops, e).resultOrPartial(errors::add).ifPresent(written::add);
                }
                DataResult<T> result = ops.mergeToPrimitive(prefix, ops.createList(written.stream()));
                return errors.isEmpty() ? result : result.flatMap(
                        t -> DataResult.error(() -> String.join("; ", errors), t));
            }

            @Override
            public String toString() {
                return "ListCodec[" + elementCodec + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                // The decoded map here is a mutable LinkedHashMap; DataFixerUpper's map codecs
                // return an immutable map.
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> read = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(p -> {
                        if (p.getSecond() == null) {
                            return;
                        }
                        Optional<K> k = keyCodec.parse(ops, p.getFirst()).resultOrPartial(errors::add);
                        Optional<V> v = elementCodec.parse(ops, p.getSecond()).resultOrPartial(errors::add);
                        if (k.isPresent() && v.isPresent()) {
                            read.put(k.get(), v.get());
                        }
                    });
                    Pair<Map<K, V>, T> pair = Pair.of(read, ops.empty());
                    return errors.isEmpty() ? DataResult.success(pair)
                            : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> written = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                input.forEach((k, v) -> {
                    Optional<T> key = keyCodec.encodeStart(ops, k).resultOrPartial(errors::add);
                    Optional<T> value = elementCodec.encodeStart(ops, v).resultOrPartial(errors::add);
                    if (key.isPresent() && value.isPresent()) {
                        written.put(key.get(), value.get());
                    }
                });
                DataResult<T> result = ops.mergeToMap(prefix, written);
                return errors.isEmpty() ? result : result.flatMap(
                        t -> DataResult.error(() -> String.join("; ", errors), t));
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    /** Decodes with the first codec, or with the second when the first fails. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input)
                        .map(p -> Pair.of(Either.<F, S>left(p.getFirst()), p.getSecond()));
                if (left.isSuccess()) {
                    return left;
                }
                DataResult<Pair<Either<F, S>, T>> right = second.decode(ops, input)
                        .map(p -> Pair.of(Either.<F, S>right(p.getFirst()), p.getSecond()));
                if (right.isSuccess()) {
                    return right;
                }
                // When both branches fail, this stub drops any partial result; DataFixerUpper's
                // either codec first returns whichever branch still carries a partial result, and
                // builds this combined error only when neither does.
                String leftError = left.error().orElseThrow().message();
                String rightError = right.error().orElseThrow().message();
                return DataResult.error(() -> "Failed to parse either. First: " + leftError + "; Second: " + rightError);
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public String toString() {
                return "EitherCodec[" + first + ", " + second + "]";
            }
        };
    }

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        @Override
        public String toString() {
            return "Long";
        }
    };

    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        @Override
        public String toString() {
            return "Float";
        }
    };

    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        @Override
        public String toString() {
            return "Double";
        }
    };

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        @Override
        public String toString() {
            return "String";
        }
    };
}
