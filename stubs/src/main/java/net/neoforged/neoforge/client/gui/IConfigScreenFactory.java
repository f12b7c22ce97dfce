// Stand-in for NeoForge's client (net.neoforged.neoforge.client.gui), not served by any registry: the extension point through which a mod supplies its config screen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {
    Screen createScreen(ModContainer modContainer, Screen parent);
}
