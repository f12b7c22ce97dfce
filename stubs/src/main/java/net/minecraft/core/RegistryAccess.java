// Stand-in for Minecraft 1.21.1 (net.minecraft.core), not served by any registry: every registry by key, the built-in ones and the data ones (damage types, dimensions).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * The host's one set of registries: the built-in ones, and a data registry (damage types,
     * dimensions, ...) made empty the first time it is asked for, filled by whoever owns its values.
     */
    Frozen HOST = new Frozen() {
        @Override
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of(BuiltInRegistries.registryOrData(key));
        }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    interface Frozen extends RegistryAccess {
    }
}
