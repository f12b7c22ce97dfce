// Stand-in for Jade (snownee.jade), not served by any registry: every provider has an id and a priority.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {

    ResourceLocation getUid();

    /** Lower runs first. */
    default int getDefaultPriority() {
        return 0;
    }
}
