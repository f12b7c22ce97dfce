/*
 * Keeps per-entity values for registered slots inside a capability holder attached to each living
 * entity. get, set and has find that holder through the capability. If an entity has no holder,
 * get returns a fresh default each time and set keeps nothing. Saving encodes each stored value
 * with its slot's codec under the slot's name. Loading rebuilds the map only from names already
 * registered, so register must run before any entity data is read. On player clone the new
 * player's holder receives the old player's values, filtered by copyOnDeath when the clone follows
 * a death.
 */
package dev.zendera.spellatlas.port;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Per-entity persistent state stored on a Forge capability attached to living entities.
 * Each {@link Type} is a named, codec-backed slot; values are keyed by slot identity and
 * written to NBT under the slot's name.
 */
public final class Attachments {
    private Attachments() {}

    /**
     * getCapability answers with a holder only when asked for this capability.
     */
    public static final Capability<Holder> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation KEY = new ResourceLocation("spell_atlas", "attachments");
    /**
     * Maps names to slots for reading NBT. Registering a name again replaces the lookup, but the
     * earlier Type object still keys its own values.
     */
    private static final Map<String, Type<?>> TYPES = new LinkedHashMap<>();

    /**
     * Slots are compared by object identity in Holder, so two Types with the same name are
     * separate in memory but collide on one NBT key.
     */
    public static final class Type<T> {
        final String name;
        final Supplier<T> defaultValue;
        final Codec<T> codec;
        /**
         * Read only by the clone handler.
         */
        final boolean copyOnDeath;

        private Type(String name, Supplier<T> defaultValue, Codec<T> codec, boolean copyOnDeath) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.codec = codec;
            this.copyOnDeath = copyOnDeath;
        }
    }

    /** Registers a named slot; only registered names are read back from NBT. */
    public static <T> Type<T> register(String name, Supplier<T> defaultValue, Codec<T> codec, boolean copyOnDeath) {
        Type<T> type = new Type<>(name, defaultValue, codec, copyOnDeath);
        TYPES.put(name, type);
        return type;
    }

    public static final class Holder implements ICapabilitySerializable<CompoundTag> {
        /**
         * An absent key means the slot was never set, read or defaulted by get for this entity.
         */
        private final Map<Type<?>, Object> values = new IdentityHashMap<>();
        private final LazyOptional<Holder> self = LazyOptional.of(() -> this);

        @Override
        public <C> LazyOptional<C> getCapability(Capability<C> cap, Direction side) {
            // Returns this holder only for CAPABILITY and ignores the side.
            return CAPABILITY.orEmpty(cap, self);
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // Encoding failures are logged, and a partial result, if any, is still written. A slot
            // with no result is left out of the tag.
            values.forEach((type, value) -> type.codec.encodeStart(NbtOps.f_128958_, value)
                    .resultOrPartial(LOGGER::error)
                    .ifPresent(t -> tag.m_128365_(type.name, t)));
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // Cleared first, so slots missing from the tag fall back to their default on the next
            // get.
            values.clear();
            for (String key : tag.m_128431_()) {
                Type<?> type = TYPES.get(key);
                // Names with no registered slot are skipped, so their data is gone after the next
                // save.
                if (type != null) {
                    read(type, tag.m_128423_(key));
                }
            }
        }

        /**
         * Binding T lets the parsed value and the slot's codec share one type before the value is
         * stored.
         */
        private <T> void read(Type<T> type, Tag tag) {
            type.codec.parse(NbtOps.f_128958_, tag)
                    .resultOrPartial(LOGGER::error)
                    .ifPresent(v -> values.put(type, v));
        }
    }

    private static Holder holder(Entity entity) {
        // Null when the entity lacks the capability, for example any non-living entity.
        return entity.getCapability(CAPABILITY).orElse(null);
    }

    public static <T> T get(Entity entity, Type<T> type) {
        Holder holder = holder(entity);
        if (holder == null) {
            return type.defaultValue.get(); // entities without the capability yield fresh defaults
        }
        // computeIfAbsent stores the default. After the first get, has returns true and the
        // default is saved with the entity.
        return (T) holder.values.computeIfAbsent(type, t -> t.defaultValue.get());
    }

    public static <T> T set(Entity entity, Type<T> type, T value) {
        Holder holder = holder(entity);
        if (holder != null) {
            // Without a holder the value is dropped but still returned to the caller.
            holder.values.put(type, value);
        }
        return value;
    }

    public static boolean has(Entity entity, Type<?> type) {
        Holder holder = holder(entity);
        // True only after set, a successful NBT read, a clone copy or a get on this entity.
        return holder != null && holder.values.containsKey(type);
    }

    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof LivingEntity) {
                // Each living entity gets its own Holder under KEY.
                event.addCapability(KEY, new Holder());
            }
        }

        @SubscribeEvent
        public static void clone(PlayerEvent.Clone event) {
            // The original player's capabilities must be revived to be read, then invalidated again.
            event.getOriginal().reviveCaps();
            // This lookup only finds the holder because the capabilities were revived just above.
            Holder from = holder(event.getOriginal());
            Holder to = holder(event.getEntity());
            if (from != null && to != null) {
                from.values.forEach((type, value) -> {
                    // A clone that is not a death copies every slot. A death copies only slots
                    // with copyOnDeath. The same value object is put, not a copy, so mutable
                    // values are shared between the two players.
                    if (!event.isWasDeath() || type.copyOnDeath) {
                        to.values.put(type, value);
                    }
                });
            }
            // Restores the invalidated state once the values have been read.
            event.getOriginal().invalidateCaps();
        }
    }
}
