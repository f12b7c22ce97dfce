// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: a value that goes from start through middle to end over a particle's life.
package team.lodestar.lodestone.systems.particle.data;

import java.util.Arrays;

import team.lodestar.lodestone.systems.easing.Easing;

public class GenericParticleData {

    public final float start;
    public final float middle;
    public final float end;
    public Easing[] easings = {};

    protected GenericParticleData(float start, float middle, float end) {
        this.start = start;
        this.middle = middle;
        this.end = end;
    }

    public static GenericParticleData create(float start, float middle, float end) {
        return new GenericParticleData(start, middle, end);
    }

    /** From start straight to end. */
    public static GenericParticleData create(float start, float end) {
        return new GenericParticleData(start, start, end);
    }

    public GenericParticleData setEasing(Easing... easings) {
        this.easings = easings;
        return this;
    }

    @Override
    public String toString() {
        return start + "/" + middle + "/" + end + " " + Arrays.toString(easings);
    }
}
