// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: builds a world particle and spawns it; the stand-in records each spawned particle.
package team.lodestar.lodestone.systems.particle.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

import team.lodestar.lodestone.systems.particle.data.GenericParticleData;
import team.lodestar.lodestone.systems.particle.data.color.ColorParticleData;
import team.lodestar.lodestone.systems.particle.data.spin.SpinParticleData;
import team.lodestar.lodestone.systems.particle.world.options.WorldParticleOptions;
import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

/**
 * Collects particle settings, and on spawn only appends an options record with them and the
 * position to SPAWNED. The level argument is ignored, whereas Lodestone's spawn adds a live
 * particle to the level.
 */
public class WorldParticleBuilder {

    /** Every particle spawned, oldest first. */
    public static final List<WorldParticleOptions> SPAWNED = new ArrayList<>();

    private final LodestoneWorldParticleType type;
    private GenericParticleData scale = GenericParticleData.create(1, 1);
    private GenericParticleData transparency = GenericParticleData.create(1, 1);
    private ColorParticleData color = ColorParticleData.create(1, 1, 1, 1, 1, 1);
    private SpinParticleData spin = SpinParticleData.create(0, 0);
    private GenericParticleData length;
    private int lifetime = 20;
    private boolean noClip;
    private double vx, vy, vz;

    protected WorldParticleBuilder(LodestoneWorldParticleType type) {
        this.type = type;
    }

    public static WorldParticleBuilder create(Supplier<? extends LodestoneWorldParticleType> type) {
        return new WorldParticleBuilder(type.get());
    }

    public WorldParticleBuilder setScaleData(GenericParticleData scale) {
        this.scale = scale;
        return this;
    }

    public WorldParticleBuilder setTransparencyData(GenericParticleData transparency) {
        this.transparency = transparency;
        return this;
    }

    public WorldParticleBuilder setColorData(ColorParticleData color) {
        this.color = color;
        return this;
    }

    public WorldParticleBuilder setSpinData(SpinParticleData spin) {
        this.spin = spin;
        return this;
    }

    public WorldParticleBuilder setLengthData(GenericParticleData length) {
        this.length = length;
        return this;
    }

    public WorldParticleBuilder setLifetime(int lifetime) {
        this.lifetime = lifetime;
        return this;
    }

    public WorldParticleBuilder enableNoClip() {
        this.noClip = true;
        return this;
    }

    public WorldParticleBuilder setMotion(double vx, double vy, double vz) {
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        return this;
    }

    public WorldParticleBuilder spawn(Level level, double x, double y, double z) {
        SPAWNED.add(new WorldParticleOptions(type, scale, transparency, color, spin, length, lifetime, noClip,
                x, y, z, vx, vy, vz));
        return this;
    }
}
