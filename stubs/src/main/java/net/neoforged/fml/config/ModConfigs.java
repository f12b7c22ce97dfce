// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.config), not served by any registry: lookups of the registered configs.
package net.neoforged.fml.config;

import java.util.Set;

public final class ModConfigs {
    private ModConfigs() {
    }

    /** Every config of that type any mod registered, in registration order. */
    public static Set<ModConfig> getConfigSet(ModConfig.Type type) {
        return ConfigTracker.INSTANCE.configSet(type);
    }
}
