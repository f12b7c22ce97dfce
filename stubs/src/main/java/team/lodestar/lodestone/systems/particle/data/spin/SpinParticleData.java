// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: a spin speed that moves from start to end over a particle's life.
package team.lodestar.lodestone.systems.particle.data.spin;

import java.util.Arrays;

import team.lodestar.lodestone.systems.easing.Easing;

public class SpinParticleData {

    public final float start;
    public final float end;
    public Easing[] easings = {};

    protected SpinParticleData(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public static SpinParticleData create(float start, float end) {
        return new SpinParticleData(start, end);
    }

    public SpinParticleData setEasing(Easing... easings) {
        this.easings = easings;
        return this;
    }

    @Override
    public String toString() {
        return start + "->" + end + " " + Arrays.toString(easings);
    }
}
