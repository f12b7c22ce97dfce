/*
 * Sells and applies perk cards, one per magic school and tier, with ids of the form "school/tier".
 * A card is bought with experience levels once enough of the school's atlas spells are discovered,
 * and the levels spent are tallied so a reset can refund them. After buy or reset stores the
 * player's atlas data, apply rebuilds attribute modifiers from the owned cards and sync sends the
 * card list and tally to the client. Tiers 0 to 2 act through attribute modifiers, tier 3 through
 * the cooldown handler, and tier 4 through the spell level handler, which reads client-side state
 * when it runs on the client.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PerkCards {
	public static final int TIERS = 5;

	/**
	 * Balance keys for the discovered-spell count each tier needs, indexed by tier.
	 */
	private static final String[] REQUIRED = {
			"cards.requiredInitiate", "cards.requiredAdept", "cards.requiredExpert",
			"cards.requiredMaster", "cards.requiredArchmage"};

	private PerkCards() {
	}

	/**
	 * The school part is a resource location whose path may contain slashes, so tierOf and
	 * schoolOf split on the last slash.
	 */
	public static String id(SchoolType school, int tier) {
		return school.getId() + "/" + tier;
	}

	/**
	 * Returns -1 for a missing slash or a non-numeric suffix, but does not range-check, so "a:b/9"
	 * yields 9 and callers such as buy must compare against TIERS.
	 */
	public static int tierOf(String cardId) {
		int slash = cardId.lastIndexOf('/');
		try {
			return slash < 0 ? -1 : Integer.parseInt(cardId.substring(slash + 1));
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Null when there is no slash or the prefix does not parse as a resource location; otherwise
	 * the result is whatever the registry lookup returns.
	 */
	public static SchoolType schoolOf(String cardId) {
		int slash = cardId.lastIndexOf('/');
		ResourceLocation id = slash < 0 ? null : ResourceLocation.tryParse(cardId.substring(0, slash));
		return id == null ? null : SchoolRegistry.REGISTRY.get(id);
	}

	/**
	 * The tier is clamped into the list, so tiers past the end reuse the last cost: costs [5, 10,
	 * 20] with tier 4 reads index 2 and gives 20. An empty list makes every card free.
	 */
	public static int cost(int tier, List<Integer> costs) {
		return costs.isEmpty() ? 0 : costs.get(Math.min(Math.max(0, tier), costs.size() - 1));
	}

	/**
	 * Caps the configured requirement at the school's size so small schools stay unlockable: a
	 * requirement of 10 in a school of 6 spells becomes 6. A size of 0 still needs 1.
	 */
	public static int required(int tier, int schoolSize) {
		return Math.min(Balance.i(REQUIRED[Math.min(Math.max(0, tier), REQUIRED.length - 1)]),
				Math.max(1, schoolSize));
	}

	/**
	 * Keeps registry order and skips schools with no atlas spells.
	 */
	public static List<SchoolType> schools() {
		List<SchoolType> out = new ArrayList<>();
		for (SchoolType school : SchoolRegistry.REGISTRY)
			if (!AtlasSpells.forSchool(school).isEmpty())
				out.add(school);
		return out;
	}

	public static int discovered(SchoolType school, Set<String> known) {
		return (int) AtlasSpells.forSchool(school).stream()
				.filter(spell -> known.contains(spell.getSpellId()))
				.count();
	}

	public static boolean owns(Set<String> cards, SchoolType school, int tier) {
		return school != null && cards.contains(id(school, tier));
	}

	private static List<Integer> costs() {
		return AtlasConfig.CARD_COSTS.get().stream().map(Integer::intValue).toList();
	}

	/**
	 * Checks run in order: cards enabled, valid id and tier, not already owned, school has spells,
	 * enough discovered, then affordability. Any failed check before the cost check returns
	 * silently.
	 */
	public static void buy(ServerPlayer player, String cardId) {
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		SchoolType school = schoolOf(cardId);
		int tier = tierOf(cardId);
		if (!AtlasConfig.CARDS.get() || school == null || tier < 0 || tier >= TIERS
				|| owns(data.cards(), school, tier))
			return;
		if (AtlasSpells.forSchool(school).isEmpty())
			return;
		if (discovered(school, data.spells()) < required(tier, AtlasSpells.forSchool(school).size()))
			return;
		int cost = cost(tier, costs());
		boolean creative = player.getAbilities().instabuild;
		if (!creative && player.experienceLevel < cost) {
			player.displayClientMessage(
					Component.translatable("spell_atlas.cards.too_poor", cost).withStyle(ChatFormatting.RED), true);
			return;
		}
		// Creative purchases are free and are not added to the tally, so a later reset refunds
		// nothing for them.
		if (!creative) {
			player.giveExperienceLevels(-cost);
			data.addCardLevels(cost);
		}
		data.cards().add(id(school, tier));
		// apply and sync read the data back from the player, so it is stored before they run.
		player.setData(SpellAtlas.DISCOVERED, data);
		apply(player);
		sync(player);
		player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
				0.6f, 1.4f);
	}

	/**
	 * Charges arcane essence unless the player is in creative, refunds every tallied level, and
	 * clears all cards at once.
	 */
	public static void reset(ServerPlayer player) {
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		if (data.cards().isEmpty())
			return;
		int cost = player.getAbilities().instabuild ? 0 : AtlasConfig.CARD_RESET_COST.get();
		Item essence = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "arcane_essence"));
		// The count is checked before anything is removed, so a short inventory loses no essence.
		if (cost > 0 && player.getInventory().countItem(essence) < cost) {
			player.displayClientMessage(
					Component.translatable("spell_atlas.cards.reset_missing", cost).withStyle(ChatFormatting.RED), true);
			return;
		}
		// Takes essence from slots in index order until the cost reaches zero.
		for (int i = 0; i < player.getInventory().getContainerSize() && cost > 0; i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(essence)) {
				int take = Math.min(cost, stack.getCount());
				stack.shrink(take);
				cost -= take;
			}
		}
		player.giveExperienceLevels(data.cardLevels());
		data.cards().clear();
		// Adding the negative of the tally zeroes it.
		data.addCardLevels(-data.cardLevels());
		player.setData(SpellAtlas.DISCOVERED, data);
		apply(player);
		sync(player);
		player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS,
				0.8f, 0.8f);
	}

	/**
	 * Every school's modifiers are recomputed from scratch, so a card removed by reset, or cards
	 * turned off in config, sets its bonus to zero and removes the modifier. The initiate and
	 * expert power bonuses add together on the school's power attribute, and the expert card also
	 * adds flat max mana.
	 */
	public static void apply(ServerPlayer player) {
		Set<String> cards = player.getData(SpellAtlas.DISCOVERED).cards();
		boolean on = AtlasConfig.CARDS.get();
		for (SchoolType school : SchoolRegistry.REGISTRY) {
			Holder<Attribute> power = SchoolAttributes.power(school);
			Holder<Attribute> resist = SchoolAttributes.resistance(school);
			double powerBonus = 0.0;
			if (on && owns(cards, school, 0))
				powerBonus += Balance.d("cards.initiatePower");
			if (on && owns(cards, school, 2))
				powerBonus += Balance.d("cards.expertPower");
			set(player, power, modifier(school, "power"), powerBonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
			set(player, resist, modifier(school, "resist"),
					on && owns(cards, school, 1) ? Balance.d("cards.adeptResistance") : 0.0,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
			set(player, AttributeRegistry.MAX_MANA, modifier(school, "mana"),
					on && owns(cards, school, 2) ? Balance.d("cards.expertMana") : 0.0,
					AttributeModifier.Operation.ADD_VALUE);
		}
	}

	/**
	 * Ids are unique per school and kind, so the max mana bonuses from different schools sit side
	 * by side instead of replacing each other.
	 */
	private static ResourceLocation modifier(SchoolType school, String kind) {
		return ResourceLocation.fromNamespaceAndPath("spell_atlas",
				"card/" + school.getId().getNamespace() + "/" + school.getId().getPath() + "/" + kind);
	}

	/**
	 * Missing attributes are skipped. A zero amount removes the modifier, and an unchanged amount
	 * leaves it alone. Transient modifiers are not saved with the player, so they exist only once
	 * apply has run.
	 */
	private static void set(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id,
							double amount, AttributeModifier.Operation operation) {
		AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
		if (instance == null)
			return;
		if (amount == 0.0) {
			if (instance.getModifier(id) != null)
				instance.removeModifier(id);
		} else {
			AttributeModifier current = instance.getModifier(id);
			if (current == null || current.amount() != amount)
				instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
		}
	}

	/**
	 * A master card scales the effective cooldown by one minus the configured cut, rounded: 200
	 * ticks with a cut of 0.25 becomes 150.
	 */
	@SubscribeEvent
	public static void onCooldown(SpellCooldownAddedEvent.Pre event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !AtlasConfig.CARDS.get())
			return;
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		SchoolType school = event.getSpell().getSchoolType();
		if (owns(data.cards(), school, 3))
			event.setEffectiveCooldown((int) Math.round(event.getEffectiveCooldown()
					* (1.0 - Balance.d("cards.masterCooldown"))));
	}

	/**
	 * Runs on both sides. The client decides ownership from the synced rules and cards, so its
	 * displayed levels match the server only while that state is current.
	 */
	@SubscribeEvent
	public static void onSpellLevel(ModifySpellLevelEvent event) {
		if (!(event.getEntity() instanceof Player player))
			return;
		AbstractSpell spell = event.getSpell();
		boolean owned;
		if (player.level().isClientSide())
			owned = ClientAtlas.rules().cards()
					&& ClientAtlas.ownsCard(id(spell.getSchoolType(), 4));
		else
			owned = AtlasConfig.CARDS.get()
					&& owns(player.getData(SpellAtlas.DISCOVERED).cards(), spell.getSchoolType(), 4);
		if (owned)
			event.addLevels(Balance.i("cards.archmageLevels"));
	}

	/**
	 * Sends a copy of the card set together with the spent-level tally.
	 */
	public static void sync(ServerPlayer player) {
		AtlasData data = player.getData(SpellAtlas.DISCOVERED);
		PacketDistributor.sendToPlayer(player,
				new AtlasPayloads.Cards(List.copyOf(data.cards()), data.cardLevels()));
	}
}
