// Stand-in for NeoForge's client events (net.neoforged.neoforge.client.event), not served by any registry: mods add HUD layers, placed relative to the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

/**
 * This stub has no registerBelowAll, which NeoForge's event also offers, so a layer can only go
 * below all others by naming the lowest one.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<GuiLayerManager.NamedLayer> layers;

    public RegisterGuiLayersEvent(List<GuiLayerManager.NamedLayer> layers) {
        this.layers = layers;
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        this.check(id);
        this.layers.add(this.indexOf(other), new GuiLayerManager.NamedLayer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        this.check(id);
        this.layers.add(this.indexOf(other) + 1, new GuiLayerManager.NamedLayer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        this.check(id);
        this.layers.add(new GuiLayerManager.NamedLayer(id, layer));
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Attempted to order against an unregistered layer: " + name);
    }

    private void check(ResourceLocation id) {
        for (GuiLayerManager.NamedLayer layer : this.layers) {
            if (layer.name().equals(id)) {
                throw new IllegalArgumentException("Layer already registered: " + id);
            }
        }
    }
}
