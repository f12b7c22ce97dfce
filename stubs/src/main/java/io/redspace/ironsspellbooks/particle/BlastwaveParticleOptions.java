// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a coloured ground disc expanding to a radius.
package io.redspace.ironsspellbooks.particle;

import io.redspace.ironsspellbooks.registries.ParticleRegistry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record BlastwaveParticleOptions(float red, float green, float blue, float scale) implements ParticleOptions {
    @Override
    public ParticleType<BlastwaveParticleOptions> getType() {
        return ParticleRegistry.BLASTWAVE.get();
    }
}
