// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: an item that does something worn in a curio slot: here, the attribute modifiers it grants there.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public interface ICurioItem {

    /** The modifiers the stack grants in the slot; id is the slot's id, for the modifiers' ids. */
    default Map<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        return Map.of();
    }
}
