/*
 * Hooks the mod into JEI, which finds the class through its @JeiPlugin annotation. For the player
 * inventory screen it reports the screen areas taken by the inventory panels, so that JEI keeps
 * its overlays out of them. It also keeps JEI's runtime in a package-wide static field: the field
 * is set when the runtime becomes available and cleared when it goes away. Other classes in this
 * package check that field before they use JEI.
 */
package dev.zendera.spellatlas.client.jei;

import dev.zendera.spellatlas.client.InventoryPanel;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

/** JEI integration. */
@JeiPlugin
public final class AtlasJeiPlugin implements IModPlugin {
    /**
     * Null until JEI reports its runtime and again after it withdraws it, so readers must check
     * for null first.
     */
    static IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("spell_atlas", "jei");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Keep JEI's overlays clear of the inventory panels while they are shown.
        registration.addGuiContainerHandler(InventoryScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(InventoryScreen screen) {
                // A panel that is not shown gives a null area and is left out; with neither panel
                // shown the list is empty and nothing is excluded.
                List<Rect2i> out = new ArrayList<>();
                Rect2i overlay = InventoryPanel.area(screen);
                Rect2i bottom = InventoryPanel.bottomArea(screen);
                if (overlay != null) out.add(overlay);
                if (bottom != null) out.add(bottom);
                return out;
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }
}
