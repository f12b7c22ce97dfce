// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.registries), not served by any registry: a holder for a registry entry that exists once registration has run.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Unlike NeoForge's DeferredHolder, which binds once and keeps the registry holder it found, this
 * stub looks its key up in the registry again on every get, isBound and is call.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    private Registry<R> registry() {
        return BuiltInRegistries.registryOrData(ResourceKey.<R>createRegistryKey(key.registry()));
    }

    private Optional<Holder.Reference<R>> holder() {
        return registry().getHolder(key);
    }

    /** Throws as NeoForge does when the entry is not registered yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) holder().orElseThrow(() -> new NullPointerException("Trying to access unbound value: " + key)).value();
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return holder().isPresent();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return holder().map(h -> h.is(tag)).orElse(false);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
