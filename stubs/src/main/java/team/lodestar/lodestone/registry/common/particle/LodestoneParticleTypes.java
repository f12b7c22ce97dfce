// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: the particle types Lodestone registers.
package team.lodestar.lodestone.registry.common.particle;

import java.util.function.Supplier;

import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

/**
 * Each supplier returns a type made when the class loads, not registered in any registry as
 * Lodestone's are.
 */
public final class LodestoneParticleTypes {

    public static final Supplier<LodestoneWorldParticleType> WISP_PARTICLE = type("wisp");
    public static final Supplier<LodestoneWorldParticleType> SPARK_PARTICLE = type("spark");
    public static final Supplier<LodestoneWorldParticleType> STAR_PARTICLE = type("star");
    public static final Supplier<LodestoneWorldParticleType> TWINKLE_PARTICLE = type("twinkle");

    private LodestoneParticleTypes() {
    }

    private static Supplier<LodestoneWorldParticleType> type(String name) {
        LodestoneWorldParticleType type = new LodestoneWorldParticleType(name);
        return () -> type;
    }
}
