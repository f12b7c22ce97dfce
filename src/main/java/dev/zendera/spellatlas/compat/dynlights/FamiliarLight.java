package dev.zendera.spellatlas.compat.dynlights;

import dev.zendera.spellatlas.SchoolFamiliar;
import dev.zendera.spellatlas.SpellAtlas;
import dev.lambdaurora.lambdynlights.api.DynamicLightHandlers;

/** Lambdynlights light for the Familiar: one extra light level per tier. Kept in its own
 * class so the Lambdynlights API is only touched when this class is used. */
public final class FamiliarLight {

    private FamiliarLight() {}

    /** Registers the familiar as a light source: strength 11, plus 1 per tier, capped at 15. */
    public static void register() {
        // The handler is registered for the familiar type only, so the cast holds. Tier 2 gives
        // 13; tier 4 or higher stays at 15.
        DynamicLightHandlers.registerDynamicLightHandler(SpellAtlas.FAMILIAR.get(),
                entity -> Math.min(15, 11 + ((SchoolFamiliar) entity).tier()));
    }
}
