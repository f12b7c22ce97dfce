// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: whether a controller keeps playing.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
