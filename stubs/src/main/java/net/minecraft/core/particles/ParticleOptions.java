// Stand-in for Minecraft 1.21.1 (net.minecraft.core.particles), not served by any registry: what a particle is drawn from.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
