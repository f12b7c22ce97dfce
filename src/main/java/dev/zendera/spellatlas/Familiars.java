package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps one {@link SchoolFamiliar} alive per player whose affinity has chosen a
 * school. The tier is how much of the affinity the chosen school holds, counted
 * from the unlock share up.
 *
 * Server side only.
 */
public final class Familiars {

	/**
	 * One entry per player UUID. An entry is dropped on logout, and by update when the familiar is
	 * removed, in another level, or no longer wanted.
	 */
	private static final Map<UUID, SchoolFamiliar> ACTIVE = new HashMap<>();

	/** The school a player last cast, and the game time of that cast. */
	private record Attuned(String school, long time) {}

	/**
	 * Entries are kept until logout. Only their age is checked, in shownSchool.
	 */
	private static final Map<UUID, Attuned> ATTUNED = new HashMap<>();

	private Familiars() {}

	/** The school the player's affinity has chosen, or blank. */
	public static String school(AtlasData data) {
		List<String> chosen = data.affinityChosen();
		// Only the first chosen school counts. An empty list gives "".
		return chosen.isEmpty() ? "" : chosen.get(0);
	}

	/** 0 = no familiar yet (below the unlock share), 1..4 once awakened. */
	public static int tier(AtlasData data) {
		String main = school(data);
		if (main.isEmpty()) {
			return 0;
		}
		double frac = Affinity.fraction(data.affinity().getOrDefault(main, 0D));
		double unlock = Balance.d("familiar.unlockShare");
		// With unlockShare 0.4 and frac 0.7, (0.3 / 0.6) * 4 = 2, giving tier 3. frac 1.0 gives 4,
		// which clamps to tier 4. The 1e-6 floor avoids dividing by zero when the share is 1.
		if (frac < unlock) {
			return 0;
		}
		// Spread the range above the unlock share over tiers 1..4.
		return 1 + Math.min(3, (int) ((frac - unlock) / Math.max(1e-6, 1 - unlock) * 4));
	}

	private static boolean wanted(ServerPlayer p, AtlasData data) {
		String main = school(data);
		var sid = ResourceLocation.tryParse(main);
		return AtlasConfig.FAMILIAR.get() && AtlasConfig.AFFINITY.get()
			&& !data.familiarOff() && p.isAlive() && !p.isSpectator()
			&& sid != null && SchoolRegistry.getSchool(sid) != null && tier(data) > 0;
	}

	/** (Re)sync one player's familiar. Called from the tick loop, attune and setOff. */
	public static void update(ServerPlayer p) {
		AtlasData data = p.getData(SpellAtlas.DISCOVERED);
		SchoolFamiliar f = ACTIVE.get(p.getUUID());
		// A familiar left in another level, or already removed, is dropped so it can be rebuilt in
		// the player's current level.
		if (f != null && (f.isRemoved() || f.level() != p.level())) {
			f.discard();
			ACTIVE.remove(p.getUUID());
			f = null;
		}
		if (!wanted(p, data)) {
			if (f != null) {
				f.discard();
				ACTIVE.remove(p.getUUID());
			}
			return;
		}
		// The drawn school can be the attuned one, while the tier always comes from the affinity's
		// school.
		String shown = shownSchool(p, data);
		int tier = tier(data);
		if (f == null) {
			f = SchoolFamiliar.create(p, shown, tier);
			p.level().addFreshEntity(f);
			ACTIVE.put(p.getUUID(), f);
		} else if (!f.school().equals(shown) || f.tier() != tier) {
			// When only the school or tier changed, the existing entity is reused.
			f.setSchool(shown, tier);
		}
	}

	/**
	 * Which school to draw: the one just cast, while it is fresh, else the
	 * affinity's. An unknown cast school falls back rather than showing nothing.
	 */
	public static String shownSchool(ServerPlayer p, AtlasData data) {
		Attuned a = ATTUNED.get(p.getUUID());
		// The cast school is used only within attuneTicks of the cast and only if it parses and is
		// registered. parse cannot throw here because tryParse has already succeeded.
		if (a != null
			&& p.level().getGameTime() - a.time() <= Balance.i("familiar.attuneTicks")
			&& ResourceLocation.tryParse(a.school()) != null
			&& SchoolRegistry.getSchool(ResourceLocation.parse(a.school())) != null) {
			return a.school();
		}
		return school(data);
	}

	/**
	 * Attune the familiar to {@code school} for a while. Fed by every
	 * non-command cast (see {@link #onCast}).
	 */
	public static void attune(ServerPlayer p, String school) {
		ATTUNED.put(p.getUUID(), new Attuned(school, p.level().getGameTime()));
		// Flash and chime right away.
		SchoolFamiliar f = ACTIVE.get(p.getUUID());
		if (f != null && !f.isRemoved()) {
			f.flash();
			f.level().playSound(null, f.getX(), f.getY(), f.getZ(),
				Sounds.FAMILIAR_CAST.get(), SoundSource.PLAYERS,
				0.35f, 0.9f + f.getRandom().nextFloat() * 0.2f);
		}
		// A cast only restyles an existing familiar and never spawns one. Spawning is left to the
		// tick loop and setOff.
		if (ACTIVE.containsKey(p.getUUID())) {
			update(p); // switch the entity to the attuned school
		}
	}

	/** Every spell a player casts, except casts from commands. */
	@SubscribeEvent
	public static void onCast(SpellOnCastEvent event) {
		if (event.getEntity() instanceof ServerPlayer p
			&& event.getCastSource() != CastSource.COMMAND) {
			AbstractSpell spell = SpellRegistry.getSpell(event.getSpellId());
			// The none() placeholder spell has no school worth attuning to.
			if (spell != null && spell != SpellRegistry.none()) {
				attune(p, spell.getSchoolType().getId().toString());
			}
		}
	}

	/** The player's live familiar, or null. */
	public static SchoolFamiliar of(ServerPlayer p) {
		SchoolFamiliar f = ACTIVE.get(p.getUUID());
		return f == null || f.isRemoved() ? null : f;
	}

	/** Dismiss or recall the familiar. Re-syncing is immediate, not next tick. */
	public static void setOff(ServerPlayer p, boolean off) {
		AtlasData data = p.getData(SpellAtlas.DISCOVERED);
		data.familiarOff(off);
		// Writes the changed data back onto the player.
		p.setData(SpellAtlas.DISCOVERED, data);
		update(p);
		// The locked message shows the share as a percent, so 0.4 becomes 40.
		Component msg = off ? Component.translatable("spell_atlas.familiar.dismissed")
			: tier(data) > 0 ? Component.translatable("spell_atlas.familiar.summoned")
			: Component.translatable("spell_atlas.familiar.locked",
				Math.round(Balance.d("familiar.unlockShare") * 100));
		p.displayClientMessage(msg.copy().withStyle(ChatFormatting.LIGHT_PURPLE), true);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Runs on ticks 7, 27, 47 and so on: once every 20 ticks.
		if (event.getServer().getTickCount() % 20 != 7) {
			return; // once a second
		}
		for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
			update(p);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Clears both maps so no entries outlive the player's session.
		ATTUNED.remove(event.getEntity().getUUID());
		SchoolFamiliar f = ACTIVE.remove(event.getEntity().getUUID());
		if (f != null) {
			f.discard();
		}
	}
}
