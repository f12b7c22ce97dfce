/*
 * Tracks per-spell mastery perks as a string holding one letter per mastery rank: Power adds a
 * spell level, Thrift cuts mana cost and Haste cuts cooldown, and repeated cuts compound. The cast
 * and cooldown handlers count picks up to the rank earned from server cast thresholds and scale
 * the event values. choose validates a pick, charges essence only when it replaces an earlier
 * pick, stores it and syncs the whole map. summary turns the same counts into tooltip lines.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Perks {
	public static final char POWER = 'P';
	public static final char THRIFT = 'T';
	public static final char HASTE = 'H';
	public static final char UNSET = '-';
	public static final String ALL = "PTH";

	private Perks() {
	}

	// Perks are stored as one letter per mastery rank; unset or unknown ranks count as power.
	public static char of(String perks, int rank) {
		if (rank < 1 || rank > perks.length())
			return POWER;
		char c = perks.charAt(rank - 1);
		return ALL.indexOf(c) >= 0 ? c : POWER;
	}

	/**
	 * Padding '-' or an unknown letter is unpicked here, even though of reports it as Power.
	 */
	public static boolean picked(String perks, int rank) {
		return rank >= 1 && rank <= perks.length() && ALL.indexOf(perks.charAt(rank - 1)) >= 0;
	}

	/**
	 * Ranks beyond the string count as Power: "T-H" at rank 4 has two Power ranks, 2 and 4.
	 */
	public static int count(String perks, int rank, char perk) {
		int n = 0;
		for (int r = 1; r <= rank; r++)
			if (of(perks, r) == perk)
				n++;
		return n;
	}

	/**
	 * The rank must be at least 1. Shorter strings are padded: "T" with rank 3 and 'H' becomes
	 * "T-H".
	 */
	public static String with(String perks, int rank, char perk) {
		StringBuilder out = new StringBuilder(perks);
		while (out.length() < rank)
			out.append(UNSET);
		out.setCharAt(rank - 1, perk);
		return out.toString();
	}

	/**
	 * Cuts compound: two picks at 0.1 give 0.81, a total cut of 19% rather than 20%.
	 */
	public static double factor(int n, double cut) {
		return Math.pow(1.0 - cut, n);
	}

	/**
	 * With perks off, every rank counts as a level.
	 */
	public static int levels(String perks, int rank, boolean perksOn) {
		return perksOn ? count(perks, rank, POWER) : rank;
	}

	private static boolean on() {
		return AtlasConfig.PERKS.get() && AtlasConfig.MASTERY_BONUS.get();
	}

	private static int rank(AtlasData data, String spellId) {
		return Mastery.rank(data.casts(spellId), Mastery.serverThresholds());
	}

	/**
	 * Forty mana with one Thrift pick at a 0.1 cut becomes 36 after rounding.
	 */
	@SubscribeEvent
	public static void onCast(SpellOnCastEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !on())
			return;
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		String id = event.getSpellId();
		int thrift = count(data.perks(id), rank(data, id), THRIFT);
		if (thrift > 0)
			event.setManaCost((int) Math.round(event.getManaCost()
					* factor(thrift, AtlasConfig.PERK_MANA.get())));
	}

	@SubscribeEvent
	public static void onCooldown(SpellCooldownAddedEvent.Pre event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !on())
			return;
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		String id = event.getSpell().getSpellId();
		int haste = count(data.perks(id), rank(data, id), HASTE);
		if (haste > 0)
			event.setEffectiveCooldown((int) Math.round(event.getEffectiveCooldown()
					* factor(haste, AtlasConfig.PERK_COOLDOWN.get())));
	}

	/**
	 * Rejects unknown letters, spells that are not counted, and ranks not yet earned. Picking the
	 * letter already chosen is a no-op, so it costs nothing. The first pick at a rank is free, and
	 * only a change is charged, except in creative.
	 */
	public static void choose(ServerPlayer player, String spellId, int rank, String perk) {
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		if (!on() || perk.length() != 1 || ALL.indexOf(perk.charAt(0)) < 0
				|| !AtlasSpells.counts(spellId) || rank < 1 || rank > rank(data, spellId))
			return;
		String perks = data.perks(spellId);
		char perkChar = perk.charAt(0);
		if (picked(perks, rank) && of(perks, rank) == perkChar)
			return;
		int cost = picked(perks, rank) && !player.getAbilities().instabuild
				? AtlasConfig.PERK_CHANGE_COST.get() : 0;
		Item essence = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "arcane_essence"));
		// The count is checked first, so take never leaves a partial payment.
		if (cost > 0 && player.getInventory().countItem(essence) < cost) {
			player.displayClientMessage(
					Component.translatable("spell_atlas.perk.cost_missing", cost).withStyle(ChatFormatting.RED), true);
			return;
		}
		if (cost > 0)
			take(player.getInventory(), essence, cost);
		data.perks().put(spellId, with(perks, rank, perkChar));
		player.setData(SpellAtlas.DISCOVERED, data);
		sync(player);
		player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE,
				SoundSource.PLAYERS, 0.7f, 1.3f);
	}

	private static void take(Inventory inventory, Item item, int amount) {
		for (int i = 0; i < inventory.getContainerSize() && amount > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.is(item)) {
				int take = Math.min(amount, stack.getCount());
				stack.shrink(take);
				amount -= take;
			}
		}
		// Marks the inventory changed after the stacks were shrunk in place.
		inventory.setChanged();
	}

	public static void sync(ServerPlayer player) {
		PacketDistributor.sendToPlayer(player,
				new AtlasPayloads.PerkList(new HashMap<>(player.getData(SpellAtlas.DISCOVERED).perks())));
	}

	/**
	 * The cut fractions are passed in rather than read from config. Thrift and Haste lines show
	 * the compounded total reduction, and a line is added only when its count is positive.
	 */
	public static List<Component> summary(String perks, int rank, boolean perksOn,
										  double manaCut, double cooldownCut) {
		int power = levels(perks, rank, perksOn);
		int thrift = perksOn ? count(perks, rank, THRIFT) : 0;
		int haste = perksOn ? count(perks, rank, HASTE) : 0;
		List<Component> out = new ArrayList<>();
		if (power > 0)
			out.add(Component.translatable("spell_atlas.perk.sum.power", power));
		if (thrift > 0)
			out.add(Component.translatable("spell_atlas.perk.sum.thrift", pct(1.0 - factor(thrift, manaCut))));
		if (haste > 0)
			out.add(Component.translatable("spell_atlas.perk.sum.haste", pct(1.0 - factor(haste, cooldownCut))));
		return out;
	}

	/**
	 * Rounds to a whole percent: 0.19 gives "19%".
	 */
	public static String pct(double v) {
		return Math.round(v * 100.0) + "%";
	}
}
