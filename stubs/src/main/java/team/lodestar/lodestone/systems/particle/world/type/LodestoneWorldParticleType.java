// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: a kind of Lodestone world particle.
package team.lodestar.lodestone.systems.particle.world.type;

public class LodestoneWorldParticleType {

    private final String name;

    public LodestoneWorldParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "lodestone:" + name;
    }
}
