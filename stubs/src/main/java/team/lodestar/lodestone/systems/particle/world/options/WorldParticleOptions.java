// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: everything a spawned Lodestone particle was built with.
package team.lodestar.lodestone.systems.particle.world.options;

import team.lodestar.lodestone.systems.particle.data.GenericParticleData;
import team.lodestar.lodestone.systems.particle.data.color.ColorParticleData;
import team.lodestar.lodestone.systems.particle.data.spin.SpinParticleData;
import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

public record WorldParticleOptions(LodestoneWorldParticleType type, GenericParticleData scale,
                                   GenericParticleData transparency, ColorParticleData color, SpinParticleData spin,
                                   GenericParticleData length, int lifetime, boolean noClip,
                                   double x, double y, double z, double vx, double vy, double vz) {
}
