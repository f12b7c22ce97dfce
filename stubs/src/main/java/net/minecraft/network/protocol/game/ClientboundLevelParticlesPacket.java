// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game), not served by any registry: particles at a point, for the client to show.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                              float xDist, float yDist, float zDist, float maxSpeed, int count)
        implements Packet<Object> {
}
