// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the spells, three per school (five for evocation, one of them legendary), plus the "none" placeholder.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;

import static io.redspace.ironsspellbooks.api.spells.CastType.CONTINUOUS;
import static io.redspace.ironsspellbooks.api.spells.CastType.INSTANT;
import static io.redspace.ironsspellbooks.api.spells.CastType.LONG;
import static io.redspace.ironsspellbooks.api.spells.SpellRarity.COMMON;
import static io.redspace.ironsspellbooks.api.spells.SpellRarity.EPIC;
import static io.redspace.ironsspellbooks.api.spells.SpellRarity.LEGENDARY;
import static io.redspace.ironsspellbooks.api.spells.SpellRarity.RARE;
import static io.redspace.ironsspellbooks.api.spells.SpellRarity.UNCOMMON;

/**
 * Builds each spell from fixed numbers passed to spell(...) and fills a plain MappedRegistry as
 * the class loads. Iron's Spells 'n Spellbooks instead registers a class per spell through a
 * NeoForge deferred register, and it has far more spells.
 */
public final class SpellRegistry {
    private SpellRegistry() {
    }

    private static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(IronsSpellbooks.id("spells"));
    public static final Registry<AbstractSpell> REGISTRY = new MappedRegistry<>(SPELL_REGISTRY_KEY);

    /** The empty spell: no school, never enabled, what an unknown id resolves to. */
    private static final AbstractSpell NONE = spell("none", null, COMMON, 1, CastType.NONE, 0, 0, 0, 0, 0, 0, false);

    static {
        // name, school, min rarity, max level, cast type, mana + per level, cooldown and cast ticks,
        // power + per level (damage, or healing when the last flag is set)
        spell("firebolt", SchoolRegistry.FIRE, COMMON, 10, INSTANT, 15, 1, 20, 0, 5, 1, false);
        spell("blaze_storm", SchoolRegistry.FIRE, UNCOMMON, 10, CONTINUOUS, 10, 2, 300, 80, 2, 0.5f, false);
        spell("fireball", SchoolRegistry.FIRE, EPIC, 3, LONG, 50, 15, 500, 20, 20, 5, false);

        spell("icicle", SchoolRegistry.ICE, COMMON, 10, INSTANT, 15, 2, 40, 0, 6, 1.5f, false);
        spell("cone_of_cold", SchoolRegistry.ICE, COMMON, 10, CONTINUOUS, 1, 1, 300, 100, 1, 0.3f, false);
        spell("ray_of_frost", SchoolRegistry.ICE, RARE, 5, INSTANT, 30, 5, 200, 0, 8, 2, false);

        spell("electrocute", SchoolRegistry.LIGHTNING, COMMON, 10, CONTINUOUS, 1, 1, 300, 100, 1, 0.5f, false);
        spell("lightning_bolt", SchoolRegistry.LIGHTNING, UNCOMMON, 10, INSTANT, 50, 5, 100, 0, 12, 3, false);
        spell("charge", SchoolRegistry.LIGHTNING, RARE, 3, INSTANT, 50, 10, 800, 0, 0, 0, false);

        spell("heal", SchoolRegistry.HOLY, COMMON, 10, INSTANT, 10, 5, 500, 0, 4, 1, true);
        spell("wisp", SchoolRegistry.HOLY, UNCOMMON, 10, LONG, 30, 5, 60, 20, 5, 1, false);
        spell("greater_heal", SchoolRegistry.HOLY, EPIC, 1, LONG, 100, 0, 1800, 40, 20, 0, true);

        spell("magic_missile", SchoolRegistry.ENDER, COMMON, 10, INSTANT, 10, 2, 20, 0, 4, 0.75f, false);
        spell("teleport", SchoolRegistry.ENDER, UNCOMMON, 10, INSTANT, 25, 2, 160, 0, 0, 0, false);
        spell("counterspell", SchoolRegistry.ENDER, RARE, 1, INSTANT, 60, 0, 200, 0, 0, 0, false);

        spell("blood_slash", SchoolRegistry.BLOOD, UNCOMMON, 10, LONG, 30, 5, 100, 10, 8, 2, false);
        spell("ray_of_siphoning", SchoolRegistry.BLOOD, RARE, 10, CONTINUOUS, 2, 1, 300, 100, 1, 0.4f, false);
        spell("heartstop", SchoolRegistry.BLOOD, EPIC, 5, INSTANT, 60, 10, 1400, 0, 0, 0, false);

        spell("shield", SchoolRegistry.EVOCATION, COMMON, 10, INSTANT, 35, 5, 400, 0, 0, 0, false);
        spell("fang_strike", SchoolRegistry.EVOCATION, COMMON, 10, INSTANT, 20, 2, 100, 0, 6, 1, false);
        spell("summon_vex", SchoolRegistry.EVOCATION, UNCOMMON, 10, LONG, 50, 10, 3600, 20, 0, 0, false);
        spell("gust", SchoolRegistry.EVOCATION, COMMON, 10, INSTANT, 25, 3, 200, 0, 3, 1, false);
        spell("chain_creeper", SchoolRegistry.EVOCATION, LEGENDARY, 3, LONG, 80, 10, 900, 20, 12, 4, false);

        spell("poison_arrow", SchoolRegistry.NATURE, UNCOMMON, 10, LONG, 30, 5, 100, 15, 6, 1, false);
        spell("oakskin", SchoolRegistry.NATURE, RARE, 10, INSTANT, 40, 5, 1800, 0, 0, 0, false);
        spell("blight", SchoolRegistry.NATURE, EPIC, 5, LONG, 60, 10, 600, 20, 4, 2, false);

        spell("eldritch_blast", SchoolRegistry.ELDRITCH, EPIC, 5, INSTANT, 60, 10, 300, 0, 15, 5, false);
        spell("sculk_tentacles", SchoolRegistry.ELDRITCH, EPIC, 3, LONG, 70, 10, 1000, 20, 10, 3, false);
        spell("planar_sight", SchoolRegistry.ELDRITCH, EPIC, 1, INSTANT, 50, 0, 2400, 0, 0, 0, false);
    }

    public static AbstractSpell none() {
        return NONE;
    }

    /** The spell with that id; none() for an unknown or unreadable id. */
    public static AbstractSpell getSpell(@Nullable String id) {
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        return getSpell(rl);
    }

    /** The spell with that id; none() for an unknown id. */
    public static AbstractSpell getSpell(@Nullable ResourceLocation id) {
        AbstractSpell spell = id == null ? null : REGISTRY.get(id);
        return spell == null ? NONE : spell;
    }

    private static AbstractSpell spell(String name, @Nullable SchoolType school, SpellRarity minRarity, int maxLevel,
                                       CastType castType, int mana, int manaPerLevel, int cooldown, int castTime,
                                       float power, float powerPerLevel, boolean heals) {
        ResourceLocation id = IronsSpellbooks.id(name);
        boolean none = school == null;
        AbstractSpell spell = new AbstractSpell(id, school, minRarity, maxLevel, castType, mana, manaPerLevel,
                cooldown, castTime, power, powerPerLevel, heals) {
            @Override
            public boolean isEnabled() {
                // In this stub, being enabled depends only on having a school, so every spell
                // except none is enabled. In Iron's Spells 'n Spellbooks, the server config can
                // disable a spell.
                return !none;
            }
        };
        return Registry.register(REGISTRY, id, spell);
    }
}
