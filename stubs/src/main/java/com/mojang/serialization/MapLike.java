// Stand-in for Mojang's DataFixerUpper serialization (com.mojang.serialization), not served by any registry: the fields of one encoded map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;

public interface MapLike<T> {
    /** The value under key, or null when the key is absent. */
    T get(String key);

    Stream<Pair<T, T>> entries();
}
