// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: the named easing curves.
package team.lodestar.lodestone.systems.easing;

public enum Easing {
    QUAD_OUT,
    SINE_IN,
    SINE_OUT,
    SINE_IN_OUT,
    QUARTIC_IN,
    QUARTIC_OUT,
    EXPO_OUT
}
