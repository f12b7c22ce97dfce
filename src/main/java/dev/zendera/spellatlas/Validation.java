package dev.zendera.spellatlas;

import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Checks over the atlas data and the spells the game actually knows.
 *
 * <p>Problems found while the datapack registries load are collected per
 * registry. {@link #check()} adds cross-checks of the loaded data against the
 * game's registries, the installed mods and the config, and sorts the result
 * by level.
 */
public final class Validation {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Declaration order is the sort order in check(): errors first, then warnings, then notes.
     */
    public enum Level {ERROR, WARNING, INFO}

    /**
     * where is the full location shown to users; problem() prefixes it with the registry kind, as
     * in "reactions/" plus the file id.
     */
    public record Problem(Level level, String where, String message) {
    }

    /**
     * Loading problems, keyed by the registry they came from. A registry that
     * loaded fine keeps an empty list.
     */
    private static final Map<String, List<Problem>> LOADING = new ConcurrentHashMap<>();

    /**
     * The result of the last whole check.
     */
    private static volatile List<Problem> last = List.of();

    private Validation() {
    }

    /**
     * Starts a fresh bucket for one registry before it is read.
     */
    static void loading(String kind) {
        // Replacing the list drops this registry's problems from a previous load, so a reload
        // never reports stale ones. Other registries keep theirs until they load again.
        LOADING.put(kind, new ArrayList<>());
    }

    /**
     * A file could not be decoded at all.
     */
    static void broken(String kind, ResourceLocation id, String error) {
        problem(kind, Level.ERROR, id.toString(),
                "cannot be read, so it is skipped: " + error);
    }

    static void problem(String kind, Level level, String where, String message) {
        // A problem reported before loading(kind) still gets a bucket, which the next
        // loading(kind) then discards.
        LOADING.computeIfAbsent(kind, k -> new ArrayList<>())
                .add(new Problem(level, kind + "/" + where, message));
    }

    /**
     * The last check, empty until the first one has run.
     */
    public static List<Problem> last() {
        return last;
    }

    /**
     * Everything worth saying about the loaded data, from the datapacks, the
     * config and the spells the game loaded.
     */
    public static List<Problem> check() {
        // Loading problems are added first, but the final order is set by the sort below.
        List<Problem> out = new ArrayList<>();

        // Problems reported while loading, per registry.
        LOADING.values().forEach(out::addAll);

        // Cross-checks the decoders cannot do, each file being read alone.
        out.addAll(checkReactions(Reactions.loadedAll()));
        out.addAll(checkRelations(SchoolRelations.loadedAll()));
        out.addAll(checkSets(SetBonuses.loadedAll()));
        out.addAll(PackGoals.check());
        out.addAll(checkConfigs());
        out.addAll(checkSpells());

        // Sorted by level, then alphabetically by where. List.sort is stable, so problems with the
        // same level and where keep the order they were added in.
        out.sort((a, b) -> a.level() != b.level()
                ? a.level().compareTo(b.level()) : a.where().compareTo(b.where()));
        // An unmodifiable copy, so callers of last() cannot change the stored result, and a later
        // check replaces it as a whole.
        last = List.copyOf(out);
        return last;
    }

    // -- what the game loaded ---------------------------------------------------

    /**
     * How a school id stands against this installation. {@code missing mod} is a
     * school of a mod that is not installed; {@code unknown} is an invalid id or
     * one the installed mod does not register (usually a typo).
     */
    static String school(String school) {
        if ("*".equals(school)) {
            return "installed"; // stands for whatever the spell uses
        }
        // tryParse gives null for a malformed id instead of throwing.
        ResourceLocation rl = ResourceLocation.tryParse(school);
        if (rl == null) {
            return "unknown";
        }
        if (SchoolRegistry.REGISTRY.containsKey(rl)) {
            return "installed";
        }
        // Without a mod list a missing mod cannot be told apart from a typo.
        return ModList.get() == null || ModList.get().isLoaded(rl.getNamespace())
                ? "unknown" : "missing mod";
    }

    /**
     * A side lists alternative schools. If any of them is installed, the absent
     * ones are only noted; otherwise each absent one is checked on its own.
     */
    private static void sideCheck(List<Problem> out, String where, List<String> side) {
        // This is worked out before the loop, so whether an absent school is only noted depends on
        // the whole side, not on the entries seen so far.
        boolean any = side.stream().anyMatch(other -> school(other).equals("installed"));
        for (String s : side) {
            String state = school(s);
            if (state.equals("installed")) {
                continue;
            }
            if (any) {
                out.add(new Problem(Level.INFO, where,
                        "alternative school \"" + s + "\" is not here (another one of the list is)"));
            } else {
                schoolCheck(out, where, s);
            }
        }
    }

    private static void schoolCheck(List<Problem> out, String where, String school) {
        switch (school(school)) {
            case "unknown" -> {
                // Parsed again to tell a malformed id, which is an error, from a well-formed one
                // the installed mod does not register, which is a warning.
                ResourceLocation rl = ResourceLocation.tryParse(school);
                if (rl == null) {
                    out.add(new Problem(Level.ERROR, where,
                            "\"" + school + "\" is not a valid school id"));
                } else {
                    out.add(new Problem(Level.WARNING, where,
                            "school \"" + school + "\" is not registered by the installed "
                                    + rl.getNamespace() + " (a typo, or this version of the mod"
                                    + " no longer has it); inactive"));
                }
            }
            case "missing mod" -> {
                out.add(new Problem(Level.INFO, where,
                        "school \"" + school + "\" belongs to a mod that is not installed; inactive"));
            }
            default -> { // installed: nothing to say
            }
        }
    }

    static List<Problem> checkReactions(Collection<Reactions.Reaction> list) {
        List<Problem> out = new ArrayList<>();
        Map<String, String> pairs = new LinkedHashMap<>();
        for (Reactions.Reaction r : list) {
            String where = "reactions/" + r.id();
            sideCheck(out, where, r.first());
            sideCheck(out, where, r.second());
            // Only a one-school side equal to the other side is flagged. The wildcard may react
            // with itself, and multi-school sides are not compared.
            if (r.first().size() == 1 && r.first().equals(r.second())
                    && !"*".equals(r.first().get(0))) {
                out.add(new Problem(Level.WARNING, where,
                        "reacts with its own school only"));
            }
            if (r.effects().isEmpty()) {
                out.add(new Problem(Level.WARNING, where, "has no effects"));
            }
            for (Reactions.Effect e : r.effects()) {
                // An unknown type is reported, but the effect's target is still checked below.
                if (!EFFECT_TYPES.contains(e.type())) {
                    out.add(new Problem(Level.ERROR, where,
                            "effect type \"" + e.type() + "\" is unknown (known: "
                                    + String.join(", ", EFFECT_TYPES) + ")"));
                }
                if (e.type().equals("effect")) {
                    ResourceLocation id = ResourceLocation.tryParse(e.id());
                    if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id)) {
                        out.add(new Problem(Level.ERROR, where,
                                "status effect \"" + e.id() + "\" does not exist, so that effect does nothing"));
                    }
                }
                if (!EFFECT_TARGETS.contains(e.target())) {
                    out.add(new Problem(Level.WARNING, where,
                            "target \"" + e.target() + "\" is unknown; the hit mob is used"));
                }
            }
            if (!exists(BuiltInRegistries.ITEM.keySet(), r.icon())) {
                out.add(new Problem(Level.WARNING, where, "icon item \"" + r.icon() + "\" does not exist"));
            }
            if (!exists(BuiltInRegistries.PARTICLE_TYPE.keySet(), r.particle())) {
                out.add(new Problem(Level.WARNING, where, "particle \"" + r.particle() + "\" does not exist"));
            }
            if (!soundExists(r.sound())) {
                out.add(new Problem(Level.WARNING, where, "sound \"" + r.sound() + "\" is not a registered sound"));
            }
            // Reactions with the same school pair, in either order, and the same
            // priority conflict: only one of them fires.
            for (String a : r.first()) {
                for (String b : r.second()) {
                    // The pair is put in sorted order so the sides may be swapped: "b" vs "a" at
                    // priority 3 and "a" vs "b" at priority 3 both give "a|b|3".
                    String key = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
                    String before = pairs.putIfAbsent(key + "|" + r.priority(), r.id().toString());
                    // One reaction can produce the same key twice, as with sides [a,b] and [b,a],
                    // and that is not a conflict. The first reaction to claim a key is the one
                    // named in later warnings.
                    if (before != null && !before.equals(r.id().toString())) {
                        out.add(new Problem(Level.WARNING, where,
                                "same schools and priority as " + before
                                        + "; only one of them will ever fire"));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Set.of has no fixed iteration order, so the known types in the error message may come out in
     * any order.
     */
    static final Set<String> EFFECT_TYPES = Set.of(
            "damage", "splash", "chain", "burn", "effect", "heal", "vulnerable", "mana", "knockback");

    static final Set<String> EFFECT_TARGETS = Set.of(
            "target", "caster", "allies", "area");

    static List<Problem> checkRelations(Collection<SchoolRelations.Relation> list) {
        List<Problem> out = new ArrayList<>();
        // Relations carry no id, so where uses the 1-based position in the collection plus the
        // joined sides, as in "relations/#2 a+b vs c".
        int i = 0;
        for (SchoolRelations.Relation r : list) {
            i++;
            String where = "relations/#" + i + " "
                    + String.join("+", r.first()) + " vs " + String.join("+", r.second());
            sideCheck(out, where, r.first());
            sideCheck(out, where, r.second());
            // Anything at or below 0 is an error. Exactly 5 passes without a warning.
            if (r.multiplier() <= 0) {
                out.add(new Problem(Level.ERROR, where,
                        "multiplier " + r.multiplier() + " must be above 0"));
            } else if (r.multiplier() > 5) {
                out.add(new Problem(Level.WARNING, where,
                        "multiplier " + r.multiplier() + " is very high"));
            }
        }
        return out;
    }

    static List<Problem> checkSets(Collection<SetBonuses.GearSet> list) {
        List<Problem> out = new ArrayList<>();
        for (SetBonuses.GearSet set : list) {
            String where = "sets/" + set.id();
            if (set.bonuses().isEmpty()) {
                out.add(new Problem(Level.WARNING, where, "has no bonuses"));
            }
            for (SetBonuses.Bonus b : set.bonuses()) {
                if (b.pieces() < 1) {
                    out.add(new Problem(Level.ERROR, where,
                            "a bonus needs at least 1 piece (has " + b.pieces() + ")"));
                }
                // Counted against the set's items as loaded, so a 4-piece bonus on a set with 3
                // items can never trigger.
                if (b.pieces() > set.items().size()) {
                    out.add(new Problem(Level.WARNING, where,
                            "a bonus needs " + b.pieces() + " pieces but only "
                                    + set.items().size() + " of its items exist"));
                }
                // An empty school is skipped rather than reported as an invalid id.
                if (!b.school().isEmpty()) {
                    schoolCheck(out, where, b.school());
                }
            }
            if (!set.icon().isEmpty()) {
                ResourceLocation icon = ResourceLocation.tryParse(set.icon());
                if (icon == null || !BuiltInRegistries.ITEM.containsKey(icon)) {
                    out.add(new Problem(Level.WARNING, where,
                            "icon \"" + set.icon() + "\" is not an item"));
                }
            }
            for (String spell : set.spells()) {
                // Only a note, because a set may list spells from mods that are not installed.
                if (SpellRegistry.getSpell(spell) == SpellRegistry.none()) {
                    out.add(new Problem(Level.INFO, where,
                            "spell \"" + spell + "\" is not installed here"));
                }
            }
        }
        return out;
    }

    /**
     * Config entries that name mods which are not installed, or blocks that do
     * not exist.
     */
    static List<Problem> checkConfigs() {
        List<Problem> out = new ArrayList<>();
        // Problems found before the exception are still returned.
        try {
            for (String ns : AtlasConfig.EXCLUDED_NAMESPACES.get()) {
                // Without a mod list, nothing is reported for excluded namespaces.
                if (ModList.get() != null && !ModList.get().isLoaded(ns)) {
                    out.add(new Problem(Level.INFO, "config/common.toml excludedNamespaces",
                            "\"" + ns + "\" is not an installed mod"));
                }
            }
            for (String block : AtlasConfig.TABLE_BLOCKS.get()) {
                ResourceLocation id = ResourceLocation.tryParse(block);
                if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                    continue;
                }
                // A missing block of an installed mod is likely a typo; one of a
                // mod that is not installed is only noted.
                out.add(new Problem(ModList.get() != null && id != null
                        && ModList.get().isLoaded(id.getNamespace()) ? Level.WARNING : Level.INFO,
                        "config/common.toml remoteTableBlocks",
                        "block \"" + block + "\" does not exist"));
            }
        } catch (IllegalStateException e) {
            // The config is not loaded yet.
        }
        return out;
    }

    /**
     * Which schools this installation has, and which spells have no name.
     */
    static List<Problem> checkSpells() {
        List<Problem> out = new ArrayList<>();
        List<String> schools = new ArrayList<>();
        // Sorted so the logged list is the same from run to run.
        SchoolRegistry.REGISTRY.keySet().forEach(k -> schools.add(k.toString()));
        schools.sort(String::compareTo);
        out.add(new Problem(Level.INFO, "schools", "installed: " + String.join(", ", schools)));

        Language lang = Language.getInstance();
        for (AbstractSpell spell : AtlasSpells.all()) {
            // Looked up in whatever language Language.getInstance() holds when the check runs.
            if (!lang.has(spell.getComponentId())) {
                out.add(new Problem(Level.WARNING, "spells/" + spell.getSpellResource(),
                        "no English name (" + spell.getComponentId() + "); the atlas shows the raw key"));
            }
        }
        return out;
    }

    // -- helpers ----------------------------------------------------------------

    private static boolean exists(Set<ResourceLocation> keys, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && keys.contains(rl);
    }

    /**
     * A sound counts as existing if it is registered, or if it belongs to a
     * non-vanilla mod that is not installed.
     */
    private static boolean soundExists(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // A sound of a non-vanilla mod that is not installed counts as existing, so it raises no
        // warning. A minecraft sound must be registered. With no mod list, an unregistered sound
        // always counts as missing.
        return rl != null && (BuiltInRegistries.SOUND_EVENT.containsKey(rl)
                || !"minecraft".equals(rl.getNamespace())
                && ModList.get() != null && !ModList.get().isLoaded(rl.getNamespace()));
    }

    /**
     * {@code error, warning}.
     */
    public static int[] counts(List<Problem> list) {
        // Notes are not counted here; afterLoad derives them as the list size minus errors minus
        // warnings.
        int e = 0;
        int w = 0;
        for (Problem p : list) {
            if (p.level() == Level.ERROR) {
                e++;
            } else if (p.level() == Level.WARNING) {
                w++;
            }
        }
        return new int[]{e, w};
    }

    /**
     * Runs the check after the data has loaded, logs errors, warnings and the
     * installed schools, and tells online operators when there are errors.
     */
    static void afterLoad(MinecraftServer server) {
        List<Problem> list = check();
        int[] c = counts(list);
        // Notes are not logged one by one, except for the installed schools line.
        for (Problem p : list) {
            if (p.level() == Level.ERROR) {
                LOGGER.error("Spell Atlas data: {}: {}", p.where(), p.message());
            } else if (p.level() == Level.WARNING) {
                LOGGER.warn("Spell Atlas data: {}: {}", p.where(), p.message());
            } else if (p.where().equals("schools")) {
                LOGGER.info("Spell Atlas data: {}", p.message());
            }
        }
        LOGGER.info("Spell Atlas: data check: {} errors, {} warnings, {} notes",
                c[0], c[1], list.size() - c[0] - c[1]);
        // Warnings alone never notify operators.
        if (c[0] == 0) {
            return;
        }
        Component msg = Component.translatable("spell_atlas.validate.notice", c[0], c[1])
                .withStyle(ChatFormatting.RED);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only operators online at this moment are told; players who join later are not.
            if (server.getPlayerList().isOp(p.getGameProfile())) {
                p.sendSystemMessage(msg);
            }
        }
    }
}
