package dev.zendera.spellatlas;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * An extra inventory slot that mirrors the player's Curios "spellbook" slot: reads and writes go straight to the
 * first stack of that Curios handler. Inactive when Curios is missing, the player has no spellbook slot, in
 * creative, or (client side) when the client config turns it off.
 */
public final class SpellbookSlot extends Slot {
	public static final int X = 77;
	public static final int Y = 44;
	/** Item tag covering Curios spellbooks. */
	private static final TagKey<Item> SPELLBOOKS = TagKey.create(Registries.ITEM,
		ResourceLocation.fromNamespaceAndPath("curios", "spellbook"));
	/** Whether Curios is loaded, checked once at class load. */
	private static final boolean CURIOS = ModList.get() != null && ModList.get().isLoaded("curios");
	private final Player player;

	public SpellbookSlot(Player player) {
		// The one-slot container only satisfies Slot's constructor. Item access is overridden to
		// go to Curios.
		super(new SimpleContainer(1), 0, X, Y);
		this.player = player;
		setBackground(InventoryMenu.BLOCK_ATLAS, ResourceLocation.fromNamespaceAndPath("spell_atlas", "item/empty_spellbook_slot"));
	}

	private boolean ready() { return CURIOS && CuriosBook.has(player); }

	/**
	 * The slot is hidden in creative. The client config is consulted only on the client side.
	 */
	@Override public boolean isActive() { return ready() && !player.getAbilities().instabuild && (!player.level().isClientSide || ClientConfig.spellbookSlot()); }
	@Override public ItemStack getItem() { return ready() ? CuriosBook.get(player) : ItemStack.EMPTY; }
	@Override public boolean hasItem() { return !getItem().isEmpty(); }

	/** Writes through to the Curios handler. */
	@Override public void set(ItemStack stack) { if (ready()) CuriosBook.set(player, stack); setChanged(); }
	@Override public void setByPlayer(ItemStack stack, ItemStack old) { set(stack); }
	@Override public ItemStack remove(int amount) {
		ItemStack current = getItem();
		// Any positive amount takes the whole stack, since the slot holds at most one item.
		if (current.isEmpty() || amount <= 0) return ItemStack.EMPTY;
		// The copy is taken before clearing the slot, so the returned stack stays intact.
		ItemStack taken = current.copy();
		set(ItemStack.EMPTY);
		return taken;
	}

	/** Only Curios spellbooks go in. */
	@Override public boolean mayPlace(ItemStack stack) { return ready() && stack.is(SPELLBOOKS); }
	@Override public int getMaxStackSize() { return 1; }
	@Override public int getMaxStackSize(ItemStack stack) { return 1; }

	/** Curios types are referenced only in here, used after {@link #CURIOS} confirmed the mod is present. */
	private static final class CuriosBook {
		private static Optional<IDynamicStackHandler> handler(Player player) {
			return CuriosApi.getCuriosInventory(player)
				.flatMap(inv -> inv.getStacksHandler("spellbook"))
				.map(ICurioStacksHandler::getStacks)
				.filter(h -> h.getSlots() > 0);
		}

		static boolean has(Player player) {
			// Any runtime failure from Curios is treated as the player having no spellbook slot.
			try { return handler(player).isPresent(); } catch (RuntimeException e) { return false; }
		}

		static ItemStack get(Player player) {
			return handler(player).map(h -> h.getStackInSlot(0)).orElse(ItemStack.EMPTY);
		}

		static void set(Player player, ItemStack stack) {
			handler(player).ifPresent(h -> h.setStackInSlot(0, stack));
		}

	}
}
