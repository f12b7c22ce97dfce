package dev.zendera.spellatlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The data-pack files, duplicated into the config folder as JSON. A copy never overwrites an
 * existing one, so each file's "enabled" switch survives the next restart; a deleted copy comes back.
 */
public final class ConfigFiles {

    /**
     * Folder inside the game's config directory; every path in this class is resolved under it.
     */
    public static final String FOLDER = "_AtlasSpells";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * HTML escaping is off, so characters such as <, > and = are written as they are in files
     * players edit.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Written into the folder on every migration, so the files explain themselves. */
    private static final String README = """
        Spell Atlas configuration
        =========================
        general.toml     switches and main settings: discovery, mastery, challenges, reactions, perks,
                         knowledge, hunter, study, perk cards, Perk Shop (costs, slots, points),
                         difficulty scaling, set bonuses, tables in the inventory, school
                         affinity, anomalies (timing, distance), map waypoints, nemeses (limits,
                         lairs, ambushes), duels (range, arena, time limit), ironsOnly...
        balance.toml     every number of the perk cards, title bonuses, shop perks, difficulty,
                         challenge rewards, school affinity, anomalies (per difficulty: mobs,
                         waves, health, damage, loot), nemeses (per rank) and duels
        client.toml      this computer only: HUD, tips, mana orbs, table tabs
        reactions/       school reactions, one file each
        relations/       school dependencies (opposite schools), one file each
        sets/            gear sets = builds, one file each: items and bonuses, and optional title, text,
                         icon and spells. A set no guide page shows gets a build page of its own;
                         "enabled": false hides the build with it

        The .toml files are read again when you save them. The JSON folders are read on server start and
        on /reload. Edit a file to change it, add a file (a new name, a-z 0-9 _) to add one, and put
        "enabled": false in a file to switch it off (a deleted file comes back with the mod's version).
        Server owners: players get the server's values, so only the server's files matter.
        A value you never changed still follows the file: after an update, delete a section (or the
        whole file) to get the mod's new defaults for it. Admin commands: /spellatlas (anomaly,
        nemesis, reward, points, sets, ...); the Commands page of the in-game guide lists them.
        """;

    private ConfigFiles() {}

    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve(FOLDER);
    }

    /**
     * Moves the two TOML files the mod used to write at the top of the config folder into the mod's
     * folder, and writes the README.
     */
    static void migrate() {
        // Nothing is moved when the target already exists, so a newer file in the folder always
        // wins and the old one is left where it was.
        move("spell_atlas-common.toml", "general.toml");
        move("spell_atlas-client.toml", "client.toml");
        var readme = dir().resolve("README.txt");
        try {
            Files.createDirectories(dir());
            // Rewritten on every call, so edits to the README do not last.
            Files.writeString(readme, README, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Spell Atlas: cannot write {}", readme, e);
        }
    }

    private static void move(String from, String to) {
        var old = FMLPaths.CONFIGDIR.get().resolve(from);
        var now = dir().resolve(to);
        try {
            if (Files.exists(old) && !Files.exists(now)) {
                Files.createDirectories(dir());
                Files.move(old, now);
                LOGGER.info("Spell Atlas: moved config/{} to config/{}/{}", from, FOLDER, to);
            }
        } catch (IOException e) {
            LOGGER.warn("Spell Atlas: cannot move config/{}", from, e);
        }
    }

    /**
     * Gives every file a copy in the config folder (never over one there) and lets the good copies
     * stand in for the built-in files.
     *
     * @param sub   folder inside the config folder
     * @param files the built-in files under their ids
     */
    public static Map<ResourceLocation, JsonElement> overlay(String sub,
            Map<ResourceLocation, JsonElement> files) {
        var folder = dir().resolve(sub);
        // A copy of the built-in map, so the caller's map is never changed and built-in entries
        // keep their order; folder files then replace, add or remove entries.
        var out = new LinkedHashMap<>(files);
        try {
            Files.createDirectories(folder);
            // Each copy's file name mapped back to the built-in id it was written for.
            var flat = new LinkedHashMap<String, ResourceLocation>();
            for (var e : files.entrySet()) {
                // Only this mod's own ids get a copy; entries of other namespaces pass through
                // untouched, and folder files can only produce ids in this namespace.
                if (!e.getKey().getNamespace().equals("spell_atlas")) continue;
                var flatName = e.getKey().getPath().replace('/', '_');
                flat.put(flatName, e.getKey());
                var file = folder.resolve(flatName + ".json");
                // An existing copy is never overwritten, which keeps player edits and the
                // "enabled" switch; a deleted copy is written again on the next call.
                if (!Files.exists(file)) {
                    Files.writeString(file, GSON.toJson(e.getValue()) + "\n", StandardCharsets.UTF_8);
                }
            }
            List<Path> list;
            try (Stream<Path> stream = Files.list(folder)) {
                // Sorted by name so the files are applied in the same order on every run.
                list = stream.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
            }
            for (var file : list) {
                var name = file.getFileName().toString();
                // Drops the 5 characters of ".json": "frost_fire.json" becomes
                // spell_atlas:frost_fire. tryParse gives null for names with characters an id does
                // not allow, such as capitals. A copy of a built-in id maps back to that id.
                var base = name.substring(0, name.length() - 5);
                var id = flat.getOrDefault(base, ResourceLocation.tryParse("spell_atlas:" + base));
                if (id == null) {
                    LOGGER.warn("Spell Atlas: {} has a name that is not a valid id (use a-z, 0-9 and _)", file);
                    continue;
                }
                try {
                    var json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    // Only "enabled": false removes the id, built-in or added. Without the key the
                    // file's JSON replaces the built-in entry whole.
                    if (json.isJsonObject() && json.getAsJsonObject().has("enabled")
                            && !json.getAsJsonObject().get("enabled").getAsBoolean()) {
                        out.remove(id); // switched off in its file
                    } else {
                        out.put(id, json); // added files are read too
                    }
                } catch (RuntimeException invalid) {
                    LOGGER.warn("Spell Atlas: {} is not valid JSON: {}", file, invalid.getMessage());
                }
            }
        } catch (IOException e) {
            // A failure here still returns the built-in data.
            LOGGER.warn("Spell Atlas: cannot read config/{}/{}", FOLDER, sub, e);
        }
        // If listing the folder failed partway, this holds the built-in data plus whatever files
        // were already applied.
        return out;
    }
}
