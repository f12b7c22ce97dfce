// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a coloured spark particle.
package io.redspace.ironsspellbooks.particle;

import io.redspace.ironsspellbooks.registries.ParticleRegistry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record SparkParticleOptions(float red, float green, float blue) implements ParticleOptions {
    @Override
    public ParticleType<SparkParticleOptions> getType() {
        return ParticleRegistry.SPARK_PARTICLE.get();
    }
}
