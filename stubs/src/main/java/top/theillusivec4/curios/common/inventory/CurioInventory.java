// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: the curio slots each living entity keeps, in memory.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Slot types come from the data the loaded mods ship for Curios (data/&lt;mod&gt;/curios/entities):
 * Iron's Spells gives players a spellbook slot and each backpack mod a back slot. One slot of
 * each type.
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

    private static final Map<LivingEntity, CurioInventory> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    private CurioInventory(List<String> slotTypes) {
        for (String id : slotTypes) handlers.put(id, new Handler(1));
    }

    /** The entity's inventory, made on first use; null when the entity gets no slot. */
    @Nullable
    public static CurioInventory of(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return INVENTORIES.computeIfAbsent(entity, e -> {
            List<String> types = new ArrayList<>();
            SLOTS_BY_MOD.forEach((mod, slots) -> {
                if (ModList.get().isLoaded(mod)) slots.stream().filter(s -> !types.contains(s)).forEach(types::add);
            });
            return new CurioInventory(types);
        });
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(handlers);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(handlers.get(identifier));
    }

    private static final class Handler implements ICurioStacksHandler, IDynamicStackHandler {

        private final ItemStack[] stacks;

        Handler(int size) {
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

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
