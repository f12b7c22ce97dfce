// Stand-in for Mojang's DataFixerUpper serialization (com.mojang.serialization), not served by any registry: reads and builds values of one format (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<Stream<T>> getStream(T input);

    /** Entries of a map; a null value stands for an absent one. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /**
     * This stub keeps only entries whose key reads as a string, and any other key gives an error
     * that carries the map of the string-keyed entries as a partial. The library's default builds
     * its MapLike from the pairs with keys of any kind.
     */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).flatMap(entries -> {
            Map<String, T> fields = new LinkedHashMap<>();
            StringBuilder bad = new StringBuilder();
            entries.forEach(p -> getStringValue(p.getFirst()).result().ifPresentOrElse(
                    k -> fields.put(k, p.getSecond()), () -> bad.append(' ').append(p.getFirst())));
            MapLike<T> map = new MapLike<>() {
                @Override
                public T get(String key) {
                    return fields.get(key);
                }

                @Override
                public Stream<Pair<T, T>> entries() {
                    return fields.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue()));
                }

                @Override
                public String toString() {
                    return "MapLike" + fields;
                }
            };
            return bad.isEmpty() ? DataResult.success(map)
                    : DataResult.error(() -> "Keys are not strings:" + bad, map);
        });
    }

    /** Adds entries to a map value; an empty prefix starts a new map. */
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        // The library's default passes the entries one by one to an abstract mergeToMap that takes
        // a single key and value, which this interface lacks. Here the old entries and the new
        // ones are merged in one map, with new values replacing old ones under equal keys.
        if (map == null || map.equals(empty())) {
            return DataResult.success(createMap(values));
        }
        return getMapValues(map).map(old -> {
            Map<T, T> merged = new LinkedHashMap<>();
            old.forEach(p -> merged.put(p.getFirst(), p.getSecond()));
            merged.putAll(values);
            return createMap(merged);
        });
    }

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (prefix != null && !prefix.equals(empty())) {
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        }
        return DataResult.success(value);
    }
}
