package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters the spell registry down to the ones the Codex should count, and caches the full list.
 */
public final class AtlasSpells {
    public static final String BASE = "irons_spellbooks";

    private static volatile List<AbstractSpell> all;
    private static volatile Map<SchoolType, List<AbstractSpell>> bySchool;

    private AtlasSpells() {}

    /**
     * Spell.getRarity can throw a NullPointerException; the call is retried a few times and falls
     * back to {@link SpellRarity#COMMON} if it never answers.
     */
    public static SpellRarity rarity(AbstractSpell spell, int level) {
        for (int i = 0; i < 5; i++) {
            try {
                return spell.getRarity(level);
            } catch (NullPointerException npe) {
                // retry
            }
        }
        return SpellRarity.COMMON;
    }

    /** Same retry as {@link #rarity}; falls back to the spell's minimum level. */
    public static int minLevelForRarity(AbstractSpell spell, SpellRarity rarity) {
        for (int i = 0; i < 5; i++) {
            try {
                return spell.getMinLevelForRarity(rarity);
            } catch (NullPointerException npe) {
                // retry
            }
        }
        return spell.getMinLevel();
    }

    /** Drops the cached lists so they rebuild with the current rules. */
    public static void invalidate() {
        all = null;
        bySchool = null;
    }

    /** Server-synced value; overrides the local config when set. */
    private static volatile Boolean syncedIronsOnly;

    public static void setIronsOnly(boolean value) {
        syncedIronsOnly = value;
        invalidate();
    }

    /** The synced (server) value, if any, otherwise the local config value. */
    public static boolean ironsOnly() {
        Boolean override = syncedIronsOnly;
        if (override != null) return override;
        try {
            return AtlasConfig.IRONS_ONLY.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /** Whether a spell belonging to {@code namespace} may be counted at all. */
    public static boolean allowed(String namespace) {
        if (!ironsOnly()) return true;
        return BASE.equals(namespace) || "minecraft".equals(namespace);
    }

    /** Whether {@link AtlasConfig#EXCLUDED_SCHOOLS} leaves a school out, by its id or as "mod:*". */
    public static boolean schoolExcluded(SchoolType school) {
        List<? extends String> excluded = AtlasConfig.EXCLUDED_SCHOOLS.get();
        return excluded.contains(school.getId().toString())
                || excluded.contains(school.getId().getNamespace() + ":*");
    }

    /** Whether the atlas shows a school: one with a spell that counts, so never an excluded one. */
    public static boolean schoolShown(SchoolType school) {
        return !forSchool(school).isEmpty();
    }

    public static boolean counts(AbstractSpell spell) {
        if (spell == null || spell == SpellRegistry.none() || !spell.isEnabled()) return false;
        String ns = spell.getSpellResource().getNamespace();
        return allowed(ns) && !AtlasConfig.EXCLUDED_NAMESPACES.get().contains(ns)
                && !schoolExcluded(spell.getSchoolType());
    }

    public static boolean counts(String spellId) {
        return counts(SpellRegistry.getSpell(spellId));
    }

    /** Every spell that counts, in stable (school, rarity, id) order. */
    public static List<AbstractSpell> all() {
        List<AbstractSpell> cached = all;
        if (cached != null) return cached;

        // Sort on keys computed once per spell.
        record Keyed(AbstractSpell spell, String school, int rarity, String id) {}
        List<Keyed> keyed = new ArrayList<>();
        for (AbstractSpell s : SpellRegistry.REGISTRY) {
            if (counts(s)) keyed.add(new Keyed(s, s.getSchoolType().getId().toString(),
                    rarity(s, s.getMinLevel()).getValue(), s.getSpellId()));
        }
        keyed.sort(Comparator.comparing(Keyed::school).thenComparingInt(Keyed::rarity).thenComparing(Keyed::id));
        List<AbstractSpell> built = keyed.stream().map(Keyed::spell).toList();
        all = built;
        return built;
    }

    /** Spells of one school that count toward its page. */
    public static List<AbstractSpell> forSchool(SchoolType school) {
        Map<SchoolType, List<AbstractSpell>> map = bySchool;
        if (map == null) {
            map = new HashMap<>();
            for (AbstractSpell s : all()) {
                map.computeIfAbsent(s.getSchoolType(), k -> new ArrayList<>()).add(s);
            }
            bySchool = map;
        }
        return map.getOrDefault(school, List.of());
    }
}
