// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: a sequence of named animations, each played once or looped.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {

    /** One step: the animation's name and whether it plays once or loops. */
    public record Stage(String animationName, String loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, "play_once"));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, "loop"));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    @Override
    public String toString() {
        return stages.stream().map(s -> s.animationName() + " (" + s.loopType() + ")").toList().toString();
    }
}
