// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's particle types the mod shows.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.particle.BlastwaveParticleOptions;
import io.redspace.ironsspellbooks.particle.SparkParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ParticleRegistry {
    private ParticleRegistry() {
    }

    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, IronsSpellbooks.MODID);

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMBER_PARTICLE = simple("ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SNOWFLAKE_PARTICLE = simple("snowflake");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ELECTRICITY_PARTICLE = simple("electricity");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WISP_PARTICLE = simple("wisp");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> UNSTABLE_ENDER_PARTICLE = simple("unstable_ender");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL_FIRE_PARTICLE = simple("soul_fire");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIREFLY_PARTICLE = simple("firefly");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOOD_PARTICLE = simple("blood");
    public static final DeferredHolder<ParticleType<?>, ParticleType<SparkParticleOptions>> SPARK_PARTICLE =
            PARTICLE_TYPES.register("spark", () -> new ParticleType<SparkParticleOptions>(false) {
            });
    public static final DeferredHolder<ParticleType<?>, ParticleType<BlastwaveParticleOptions>> BLASTWAVE =
            PARTICLE_TYPES.register("blastwave", () -> new ParticleType<BlastwaveParticleOptions>(true) {
            });

    private static DeferredHolder<ParticleType<?>, SimpleParticleType> simple(String name) {
        return PARTICLE_TYPES.register(name, () -> new SimpleParticleType(false) {
        });
    }
}
