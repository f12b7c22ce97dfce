// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component), not served by any registry: the data an item stack carries, by kind.
package net.minecraft.core.component;

import javax.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable, with set and remove, unlike the game's read-only DataComponentMap interface; setting a
 * null value removes the kind.
 */
public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return (T) (value == null ? values.remove(type) : values.put(type, value));
    }

    @Nullable
    public Object remove(DataComponentType<?> type) {
        return values.remove(type);
    }

    public DataComponentMap copy() {
        DataComponentMap out = new DataComponentMap();
        out.values.putAll(values);
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentMap m && values.equals(m.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
