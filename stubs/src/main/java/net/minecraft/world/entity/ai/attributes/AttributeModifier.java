// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/** A change to an attribute, known by its id: an instance holds at most one modifier per id. */
public record AttributeModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {

    public boolean is(ResourceLocation id) {
        return this.id.equals(id);
    }

    /** Applied in this order: flat additions, then multiples of the base, then multiples of the total. */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
