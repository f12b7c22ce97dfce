/*
 * Client-only mod entry point; its constructor wires the mod's config into NeoForge's generic
 * configuration screen.
 */
package dev.zendera.spellatlas.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client entry point: registers the config screen. */
@Mod(value = "spell_atlas", dist = Dist.CLIENT)
public final class SpellAtlasClient {
    public SpellAtlasClient(ModContainer container) {
        // The constructor reference serves as the factory, so opening the mod's config builds a
        // fresh ConfigurationScreen each time.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
