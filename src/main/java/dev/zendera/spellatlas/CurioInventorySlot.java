package dev.zendera.spellatlas;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * A menu slot that shows the first stack of one of the player's Curios slot types. The Curios
 * slot is looked up on every access: when it is missing, the slot holds nothing and accepts nothing.
 */
public class CurioInventorySlot extends Slot {

    /** Backpack mods known by their mod ids. */
    public static final List<String> BACKPACK_MODS = List.of(
        "sophisticatedbackpacks", "travelersbackpack", "backpacked",
        "packedup", "simplybackpacks", "improvedbackpacks", "ironbackpacks");

    /**
     * Checked once when the class loads; ModList can be null this early, which counts as not
     * loaded.
     */
    private static final boolean CURIOS = ModList.get() != null && ModList.get().isLoaded("curios");

    private final Player player;
    private final String curio;

    public CurioInventorySlot(Player player, String curio, int x, int y, ResourceLocation icon) {
        // The one-slot container only serves the Slot constructor; every read and write below goes
        // to Curios instead.
        super(new SimpleContainer(1), 0, x, y);
        this.player = player;
        this.curio = curio;
        setBackground(InventoryMenu.BLOCK_ATLAS, icon);
    }

    /** Whether one of the backpack mods is installed. */
    public static boolean backpackMod() {
        return ModList.get() != null && BACKPACK_MODS.stream().anyMatch(ModList.get()::isLoaded);
    }

    private Optional<ItemStack> stack() {
        return Handler.get(player, curio);
    }

    /** Shown only with Curios, outside creative, when the player has the slot and the client allows it. */
    @Override public boolean isActive() {
        // The creative and client-setting checks only hide the slot. Item access uses
        // isActiveSafe, so the stored item stays reachable either way.
        return CURIOS && !player.getAbilities().instabuild && Handler.has(player, curio)
            && (!player.level().isClientSide || ClientConfig.backSlot());
    }

    @Override public ItemStack getItem() {
        return isActiveSafe() ? stack().orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    private boolean isActiveSafe() {
        return CURIOS && Handler.has(player, curio);
    }

    @Override public boolean hasItem() {
        return !getItem().isEmpty();
    }

    @Override public void set(ItemStack stack) {
        if (isActiveSafe()) Handler.set(player, curio, stack);
        // Marks the slot changed even when no Curios slot took the stack.
        setChanged();
    }

    @Override public void setByPlayer(ItemStack stack, ItemStack old) {
        set(stack);
    }

    /**
     * The whole stack leaves whatever the amount, since the slot holds at most one item.
     */
    @Override public ItemStack remove(int amount) {
        var current = getItem();
        if (current.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        var out = current.copy();
        set(ItemStack.EMPTY);
        return out;
    }

    @Override public boolean mayPlace(ItemStack stack) {
        return isActiveSafe() && Handler.valid(player, curio, stack);
    }

    @Override public int getMaxStackSize() {
        return 1;
    }

    @Override public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    /** Keeps the Curios API calls in one nested class, reached only after the Curios check. */
    private static final class Handler {

        private static Optional<IDynamicStackHandler> of(Player player, String id) {
            try {
                return CuriosApi.getCuriosInventory(player)
                    .flatMap(inv -> inv.getStacksHandler(id))
                    .map(ICurioStacksHandler::getStacks)
                    .filter(h -> h.getSlots() > 0);
            } catch (RuntimeException e) {
                return Optional.empty(); // any Curios failure counts as no slot
            }
        }

        static boolean has(Player player, String id) {
            return of(player, id).isPresent();
        }

        static Optional<ItemStack> get(Player player, String id) {
            // Only slot 0 of the type is reached; further slots of that type are not shown here.
            return of(player, id).map(h -> h.getStackInSlot(0));
        }

        static void set(Player player, String id, ItemStack stack) {
            of(player, id).ifPresent(h -> h.setStackInSlot(0, stack));
        }

        static boolean valid(Player player, String id, ItemStack stack) {
            try {
                // Checks against index 0 of the regular, visible stacks, the same slot that get
                // and set use.
                var ctx = new SlotContext(id, player, 0, false, true);
                return CuriosApi.isStackValid(ctx, stack);
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
