// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge), not served by any registry: a plain in-memory host for the mod.
package net.neoforged.neoforge.attachment;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

/**
 * A kind of data attached to a holder: how to make its default value, the codec that saves it
 * (none means it is never saved), and whether a player keeps it through death.
 */
public final class AttachmentType<T> {
    final Supplier<T> defaultValue;
    @Nullable
    final Codec<T> codec;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        @Nullable
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = Objects.requireNonNull(defaultValue);
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = Objects.requireNonNull(codec);
            return this;
        }

        /** The value is copied to the new player when a player respawns. Needs a codec. */
        public Builder<T> copyOnDeath() {
            if (codec == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
