// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: the entry point to an entity's curio slots.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.inventory.CurioInventory;

public final class CuriosApi {

    public static final String MODID = "curios";

    private CuriosApi() {
    }

    /** The entity's curio inventory; empty for an entity that has no curio slots. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        return Optional.ofNullable(CurioInventory.of(livingEntity));
    }

    /** A stack fits a slot type when the item is in the item tag curios:&lt;slot type&gt;. */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return !stack.isEmpty() && stack.is(TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath(MODID, slotContext.identifier())));
    }

    /** The entity's slot types the stack fits. */
    public static Map<String, ISlotType> getItemStackSlots(ItemStack stack, LivingEntity livingEntity) {
        Map<String, ISlotType> out = new LinkedHashMap<>();
        getCuriosInventory(livingEntity).ifPresent(inv -> inv.getCurios().keySet().forEach(id -> {
            if (isStackValid(new SlotContext(id, livingEntity, 0, false, true), stack)) out.put(id, () -> id);
        }));
        return out;
    }

    /** The id of one slot (curios:&lt;type&gt;/&lt;index&gt;), which the modifiers a curio grants there are named after. */
    public static ResourceLocation getSlotId(SlotContext slotContext) {
        return ResourceLocation.fromNamespaceAndPath(MODID, slotContext.identifier() + "/" + slotContext.index());
    }

    /** The modifiers the stack grants in the slot, from its item when that is an ICurioItem. */
    public static Map<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        return stack.getItem() instanceof ICurioItem curio
                ? curio.getAttributeModifiers(slotContext, id, stack) : Map.of();
    }
}
