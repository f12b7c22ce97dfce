// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: the curio slots each player keeps, in memory.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Slot types come from the data the loaded mods ship for Curios (data/&lt;mod&gt;/curios/entities):
 * Iron's Spells gives players a spellbook slot and each backpack mod a back slot. One slot of
 * each type. A curio put in a slot grants its attribute modifiers while it stays there.
 */
public final class CurioInventory implements ICuriosItemHandler {

    private static final Map<String, List<String>> SLOTS_BY_MOD = Map.of(
            "irons_spellbooks", List.of("spellbook"),
            "sophisticatedbackpacks", List.of("back"),
            "travelersbackpack", List.of("back"),
            "backpacked", List.of("back"),
            "packedup", List.of("back"),
            "simplybackpacks", List.of("back"),
            "improvedbackpacks", List.of("back"),
            "ironbackpacks", List.of("back"));

    /** By player: the client's player sees the inventory of its server player, as Curios syncs it. */
    private static final Map<UUID, CurioInventory> INVENTORIES = new ConcurrentHashMap<>();

    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    /** The player whose attributes the worn curios change: the server's when it has asked. */
    private LivingEntity owner;

    private CurioInventory(LivingEntity owner, List<String> slotTypes) {
        this.owner = owner;
        for (String id : slotTypes) handlers.put(id, new Handler(id, 1));
    }

    /** The entity's inventory, made on first use; null when the entity gets no slot. */
    @Nullable
    public static CurioInventory of(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        CurioInventory inventory = INVENTORIES.computeIfAbsent(entity.getUUID(), id -> {
            List<String> types = new ArrayList<>();
            SLOTS_BY_MOD.forEach((mod, slots) -> {
                if (ModList.get().isLoaded(mod)) slots.stream().filter(s -> !types.contains(s)).forEach(types::add);
            });
            return new CurioInventory(entity, types);
        });
        if (!entity.level().isClientSide()) inventory.owner = entity;
        return inventory;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(handlers);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(handlers.get(identifier));
    }

    private final class Handler implements ICurioStacksHandler, IDynamicStackHandler {

        private final String identifier;
        private final ItemStack[] stacks;

        Handler(String identifier, int size) {
            this.identifier = identifier;
            stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        /** A curio put in or taken out: the modifiers it grants in this slot go on or come off the entity. */
        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            SlotContext context = new SlotContext(identifier, owner, slot, false, true);
            ResourceLocation id = CuriosApi.getSlotId(context);
            CuriosApi.getAttributeModifiers(context, id, stacks[slot]).forEach((attribute, modifier) -> {
                AttributeInstance instance = owner.getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            stacks[slot] = stack;
            CuriosApi.getAttributeModifiers(context, id, stack).forEach((attribute, modifier) -> {
                AttributeInstance instance = owner.getAttribute(attribute);
                if (instance != null) instance.addTransientModifier(modifier);
            });
        }
    }
}
