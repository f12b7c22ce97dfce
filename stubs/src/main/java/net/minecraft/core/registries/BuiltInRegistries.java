// Stand-in for Minecraft 1.21.1 (net.minecraft.core.registries), not served by any registry: the built-in registries as plain maps.
package net.minecraft.core.registries;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Item> ITEM = add(new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air")));
    public static final Registry<Block> BLOCK = add(new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air")));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig")));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    public static final Registry<CriterionTrigger<?>> TRIGGER_TYPES = add(new MappedRegistry<>(Registries.TRIGGER_TYPE));

    static {
        // As the game's bootstrap: the vanilla holder classes register their entries when loaded.
        for (String holder : new String[]{"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes"}) {
            // Merely loading this class runs the whole bootstrap here, while the game fills its
            // registries and then freezes them only through an explicit bootstrap call; a missing
            // holder leaves this class unable to initialise.
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The vanilla damage types and world presets, which the game reads from its built-in data pack.
        Registry<DamageType> damageTypes = registryOrData(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap((key, type) -> Registry.register(damageTypes, key, type));
        WorldPresets.bootstrap(registryOrData(Registries.WORLD_PRESET));
    }

    private BuiltInRegistries() {}

    private static <T, R extends Registry<T>> R add(R registry) {
        ALL.put(registry.key().location(), registry);
        return registry;
    }

    /**
     * Stand-in lookup behind RegistryAccess: a built-in registry by key, or a data registry (damage
     * types, dimensions, ...) made empty on first use and kept for the process.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registryOrData(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key.location(), id -> new MappedRegistry<>(castKey(key)));
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> castKey(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }
}
