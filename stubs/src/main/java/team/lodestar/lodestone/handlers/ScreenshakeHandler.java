// Stand-in for Lodestone (team.lodestar.lodestone), not served by any registry: keeps the active screen shakes.
package team.lodestar.lodestone.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import team.lodestar.lodestone.systems.screenshake.ScreenshakeInstance;

public final class ScreenshakeHandler {

    public static final List<ScreenshakeInstance> ACTIVE_SCREENSHAKES = new ArrayList<>();

    private ScreenshakeHandler() {
    }

    /** Starts a shake the builder sets up. */
    public static void addScreenshake(Consumer<ScreenshakeInstance> builder) {
        ScreenshakeInstance instance = new ScreenshakeInstance();
        builder.accept(instance);
        ACTIVE_SCREENSHAKES.add(instance);
    }
}
