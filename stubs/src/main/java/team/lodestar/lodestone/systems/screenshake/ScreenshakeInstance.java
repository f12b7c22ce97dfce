// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: one screen shake: duration, strength from start to end, easing.
package team.lodestar.lodestone.systems.screenshake;

import team.lodestar.lodestone.systems.easing.Easing;

public class ScreenshakeInstance {

    public int duration;
    public float startStrength;
    public float endStrength;
    public Easing easing = Easing.SINE_IN_OUT;

    public ScreenshakeInstance setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public ScreenshakeInstance setStrength(float start, float end) {
        this.startStrength = start;
        this.endStrength = end;
        return this;
    }

    public ScreenshakeInstance setEasing(Easing easing) {
        this.easing = easing;
        return this;
    }

    @Override
    public String toString() {
        return "screenshake " + startStrength + "->" + endStrength + " over " + duration + " ticks, " + easing;
    }
}
