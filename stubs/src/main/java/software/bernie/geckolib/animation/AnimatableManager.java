// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: the animation controllers of one animated instance.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Keeps only the controllers, by name, registered once in the constructor; GeckoLib's manager also
 * tracks other per-instance animation state.
 */
public class AnimatableManager<T extends GeoAnimatable> {

    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> c : registrar.controllers) controllers.put(c.getName(), (AnimationController<T>) c);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    /** Collects the controllers an animatable registers. */
    public static final class ControllerRegistrar {

        private final java.util.List<AnimationController<? extends GeoAnimatable>> controllers = new java.util.ArrayList<>();

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(java.util.List.of(controllers));
            return this;
        }
    }
}
