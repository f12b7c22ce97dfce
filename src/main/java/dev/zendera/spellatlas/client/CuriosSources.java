package dev.zendera.spellatlas.client;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * The attribute modifiers that curios grant, for {@link BonusSources} and {@link GearFinder}.
 * Every Curios type is referenced only in here, and callers reach this class only after
 * {@code ModList.get().isLoaded("curios")}, so it is never loaded without Curios.
 *
 * Runs on the client only.
 */
final class CuriosSources {

    private CuriosSources() {}

    /** Adds a candidate for each modifier on {@code attribute} from the curios the player wears. */
    static void collect(Player player, Holder<Attribute> attribute, List<BonusSources.Source> candidates) {
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            for (Map.Entry<String, ICurioStacksHandler> type : inventory.getCurios().entrySet()) {
                IDynamicStackHandler stacks = type.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (stack.isEmpty()) continue;
                    // The worn slot's context, so the modifiers carry the ids Curios gives them
                    // there and match the instance's modifiers by id.
                    SlotContext slot = new SlotContext(type.getKey(), player, i, false, true);
                    CuriosApi.getAttributeModifiers(slot, CuriosApi.getSlotId(slot), stack).forEach((a, m) -> {
                        if (BonusSources.same(a, attribute)) candidates.add(new BonusSources.Source(stack.getHoverName(), m));
                    });
                }
            }
        });
    }

    /** Feeds {@code out} the modifiers the item would grant in each curio slot type it fits. */
    static void defaults(ItemStack stack, Player player, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        if (stack.isEmpty()) return;
        for (String type : CuriosApi.getItemStackSlots(stack, player).keySet()) {
            // The first slot of the type stands for all of them.
            SlotContext slot = new SlotContext(type, player, 0, false, true);
            CuriosApi.getAttributeModifiers(slot, CuriosApi.getSlotId(slot), stack).forEach(out);
        }
    }
}
