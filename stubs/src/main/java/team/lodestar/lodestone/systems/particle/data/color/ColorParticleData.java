// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: a colour that moves from one RGB to another over a particle's life.
package team.lodestar.lodestone.systems.particle.data.color;

import team.lodestar.lodestone.systems.easing.Easing;

public class ColorParticleData {

    public final float r1, g1, b1, r2, g2, b2;
    public float coefficient = 1f;
    public Easing easing = Easing.SINE_IN_OUT;

    protected ColorParticleData(float r1, float g1, float b1, float r2, float g2, float b2) {
        this.r1 = r1;
        this.g1 = g1;
        this.b1 = b1;
        this.r2 = r2;
        this.g2 = g2;
        this.b2 = b2;
    }

    /**
     * Returns the finished data here, unlike Lodestone, whose create gives a builder that build()
     * turns into the data.
     */
    public static ColorParticleData create(float r1, float g1, float b1, float r2, float g2, float b2) {
        return new ColorParticleData(r1, g1, b1, r2, g2, b2);
    }

    public ColorParticleData setCoefficient(float coefficient) {
        this.coefficient = coefficient;
        return this;
    }

    public ColorParticleData setEasing(Easing easing) {
        this.easing = easing;
        return this;
    }

    @Override
    public String toString() {
        return String.format("rgb(%.2f,%.2f,%.2f)->rgb(%.2f,%.2f,%.2f)", r1, g1, b1, r2, g2, b2);
    }
}
