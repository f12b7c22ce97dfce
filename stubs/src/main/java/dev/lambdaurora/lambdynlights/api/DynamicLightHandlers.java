// Stand-in for LambDynamicLights (dev.lambdaurora.lambdynlights), not served by any registry: the light handlers registered per entity type.
package dev.lambdaurora.lambdynlights.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class DynamicLightHandlers {

    private static final Map<EntityType<?>, List<DynamicLightHandler<?>>> ENTITY_HANDLERS = new HashMap<>();

    private DynamicLightHandlers() {
    }

    public static <T extends Entity> void registerDynamicLightHandler(EntityType<T> type, DynamicLightHandler<T> handler) {
        ENTITY_HANDLERS.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    /** The brightest light the entity's type handlers give it, 0 when none (as the mod lights the world). */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> int getLuminanceFrom(T entity) {
        int light = 0;
        for (DynamicLightHandler<?> handler : ENTITY_HANDLERS.getOrDefault(entity.getType(), List.of())) {
            light = Math.max(light, ((DynamicLightHandler<T>) handler).getLuminance(entity));
        }
        return light;
    }
}
