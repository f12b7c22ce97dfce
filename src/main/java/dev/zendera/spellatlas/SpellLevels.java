/*
 * Rebuilds a world datapack from the spells' current configs and then triggers a server reload.
 * apply clears the previous pack, writes pack.mcmeta, and for each atlas spell copies its
 * effective config as read by config(), replacing only MAX_LEVEL. Brackets are saved to the Iron's
 * Spells server config only after every file is written, and any IOException aborts before that
 * step. remove deletes the folder and restores the default brackets.
 */
package dev.zendera.spellatlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.config.ServerConfigs;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Generates a world datapack that gives every atlas spell {@code N} levels per rarity tier it spans (from its
 * minimum rarity up to legendary) and switches IS's rarity brackets to equal 20% bands; {@code remove} deletes
 * the pack and restores the default brackets. Both reload the server afterwards. Each apply wipes the previous
 * generation first.
 */
final class SpellLevels {
	/**
	 * Used as the folder name and, in config(), to recognise this pack's own resource layer by its
	 * pack id suffix.
	 */
	private static final String PACK = "spell_atlas_levels";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/** IS's rarity brackets: equal 20% bands, common .. legendary. */
	private static final List<Double> EQUAL = List.of(0.2, 0.2, 0.2, 0.2, 0.2);
	/** IS's default brackets: common 30% .. legendary 10%. */
	private static final List<Double> ISB_DEFAULT = List.of(0.3, 0.25, 0.2, 0.15, 0.1);

	private SpellLevels() {}

	private static Path pack(CommandSourceStack source) {
		return source.getServer().getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK);
	}

	static int apply(CommandSourceStack source, int perRarity) {
		Path root = pack(source);
		int written = 0;
		try {
			// Clearing first keeps files for spells no longer in the atlas from surviving into the
			// new generation.
			delete(root);
			Files.createDirectories(root);
			Files.writeString(root.resolve("pack.mcmeta"), """
				{"pack": {"pack_format": 48, "description": "Spell Atlas: %d spell levels per rarity"}}
				""".formatted(perRarity), StandardCharsets.UTF_8);
			for (AbstractSpell spell : AtlasSpells.all()) {
				// Counts the rarity tiers from the spell's minimum up to legendary inclusive; with
				// legendary at value 4 and a minimum of 2 that is 3 tiers, so perRarity 3 gives
				// MAX_LEVEL 9.
				int tiers = SpellRarity.LEGENDARY.getValue()
					- AtlasSpells.rarity(spell, spell.getMinLevel()).getValue() + 1;
				// the spell's current config with MAX_LEVEL replaced
				Path file = root.resolve("data").resolve(spell.getSpellResource().getNamespace())
					.resolve("irons_spellbooks_spell_config")
					.resolve(spell.getSpellResource().getPath() + ".json");
				Files.createDirectories(file.getParent());
				JsonObject json = config(source.getServer(), spell);
				// The max(1, …) keeps MAX_LEVEL from reaching zero or going negative when tiers is
				// below 1.
				json.addProperty(SpellConfigParameter.MAX_LEVEL.key().toString(), perRarity * Math.max(1, tiers));
				Files.writeString(file, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
				written++;
			}
		} catch (IOException e) {
			source.sendFailure(Component.literal("Spell Atlas: " + e.getMessage()));
			return 0;
		}
		setBrackets(EQUAL);
		// Copied into an effectively final local so the message lambda can capture it.
		int n = written;
		source.sendSuccess(() -> Component.translatable("spell_atlas.command.levels_applied", n, perRarity), true);
		// Runs with the caller's own source, so its permissions apply to the reload.
		source.getServer().getCommands().performPrefixedCommand(source, "reload");
		return written;
	}

	static int remove(CommandSourceStack source) {
		try {
			delete(pack(source));
		} catch (IOException e) {
			source.sendFailure(Component.literal("Spell Atlas: " + e.getMessage()));
			return 0;
		}
		setBrackets(ISB_DEFAULT);
		source.sendSuccess(() -> Component.translatable("spell_atlas.command.levels_removed"), true);
		source.getServer().getCommands().performPrefixedCommand(source, "reload");
		return 1;
	}

	/** The spell's current config as JSON: the topmost resource below our own pack, failing that one built from
	 * the in-memory parameters. */
	private static JsonObject config(MinecraftServer server, AbstractSpell spell) {
		ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(spell.getSpellResource().getNamespace(),
			"irons_spellbooks_spell_config/" + spell.getSpellResource().getPath() + ".json");
		List<Resource> stack = server.getResourceManager().getResourceStack(rl);
		// Walks from the last entry downward, and skips our own layer because the resource manager
		// keeps the previous generation loaded until the reload, even though its files were just
		// deleted.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Resource resource = stack.get(i);
			if (resource.sourcePackId().endsWith(PACK)) continue;
			try (Reader reader = resource.openAsReader()) {
				return JsonParser.parseReader(reader).getAsJsonObject();
			} catch (IOException | RuntimeException ignored) {
				// Stops at the first layer that fails to parse instead of trying lower layers.
				break; // unparsable layer -> fall through to the synthesized config
			}
		}
		var json = new JsonObject();
		ServerConfigs.SpellConfigParameters base = ServerConfigs.getSpellConfig(spell);
		put(json, SpellConfigParameter.ENABLED, spell.isEnabled());
		put(json, SpellConfigParameter.SCHOOL, spell.getSchoolType());
		// Clamps the rarity value into the index range of SpellRarity.values() before the lookup.
		put(json, SpellConfigParameter.MIN_RARITY,
			SpellRarity.values()[Math.max(0,
				Math.min(AtlasSpells.rarity(spell, spell.getMinLevel()).getValue(), SpellRarity.values().length - 1))]);
		// Converts the cooldown from ticks to seconds, e.g. 100 ticks becomes 5.0.
		put(json, SpellConfigParameter.COOLDOWN_IN_SECONDS, spell.getSpellCooldown() / 20.0);
		put(json, SpellConfigParameter.ALLOW_CRAFTING, spell.allowCrafting());
		put(json, SpellConfigParameter.POWER_MULTIPLIER, base.powerMultiplier());
		put(json, SpellConfigParameter.MANA_MULTIPLIER, base.manaMultiplier());
		return json;
	}

	private static <T> void put(JsonObject json, SpellConfigParameter<T> parameter, T value) {
		// A value the parameter's codec cannot encode is left out of the JSON without an error.
		parameter.datatype().encodeStart(JsonOps.INSTANCE, value).result()
			.ifPresent(v -> json.add(parameter.key().toString(), v));
	}

	private static void setBrackets(List<Double> brackets) {
		// save() writes the change to the config file, so it outlasts the running server.
		ServerConfigs.RARITY_CONFIG.set(brackets);
		ServerConfigs.RARITY_CONFIG.save();
	}

	private static void delete(Path root) throws IOException {
		if (!Files.exists(root)) return;
		try (Stream<Path> walk = Files.walk(root)) {
			// Reverse path order puts children before their parent directories, so each directory
			// is already empty when it is deleted.
			for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
		}
	}
}
