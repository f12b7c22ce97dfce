/*
 * Defines every numeric balancing value as a range-checked entry of one NeoForge config spec and
 * answers lookups by "section.key" strings. The static block runs once, pushing a section,
 * defining its values and popping it, and only then builds SPEC; each value is also recorded in an
 * insertion-ordered map keyed by section and key. A lookup prefers a map installed through
 * setSynced, then the loaded config, then the entry's default, and an unknown key yields 0.
 * snapshot and defaults walk the same map to list every key with its local or default value.
 */
package dev.zendera.spellatlas;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The balancing of the magic systems.
 *
 * <p>Every direct bonus the mod adds to players is here — the cards of the schools, the school
 * affinity, the title perks, the Perk Shop's perks, the cosmetics — along with the anomalies'
 * tiers & loot, the nemeses' stats & traits, duels, the familiar, the difficulty scaling, and the
 * artifice rewards for The Artificer's Almanac. The formulas that combine these values stay in
 * code; switches and timing are in general.toml.
 */
public final class Balance {
    /**
     * Shared builder that the static block drives in order; push and pop must stay paired, because
     * a value is defined inside whatever section is open on the builder at that moment.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Keys are section + "." + key, built from the section argument passed to value, not from the
     * builder's open path, so each call must name the section it sits in. Insertion order is
     * definition order, which snapshot and defaults keep; a repeated key would replace the earlier
     * map entry.
     */
    private static final Map<String, ModConfigSpec.DoubleValue> VALUES = new LinkedHashMap<>();

    /** The server's effective values once synced; null until then. */
    private static volatile Map<String, Double> synced;

    /**
     * Assigned once, at the end of the static block, after every section has been popped.
     */
    public static final ModConfigSpec SPEC;

    static {
        // --- Perk cards and school identity ---
        push("cards", "Perk cards of the schools (bought with experience levels). Costs are in general.toml.");
        // The builder keeps a stored value inside its range; here 0.04 is the default, and
        // anything from 0.0 to 5.0 is allowed.
        value("cards", "initiatePower", 0.04, 0.0, 5.0, "Initiate (Common): power in the school (0.04 = +4%).");
        value("cards", "adeptResistance", 0.08, 0.0, 5.0, "Adept (Uncommon): resistance to the school.");
        value("cards", "expertPower", 0.06, 0.0, 5.0, "Expert (Rare): power in the school.");
        value("cards", "expertMana", 20.0, 0.0, 10000.0, "Expert (Rare): max mana.");
        value("cards", "masterCooldown", 0.10, 0.0, 0.9, "Master (Epic): cooldown cut of the school's spells.");
        value("cards", "archmageLevels", 1.0, 0.0, 10.0, "Archmage (Legendary): levels added to the school's spells.");
        value("cards", "requiredInitiate", 1.0, 0.0, 1000.0, "Discovered spells of the school a card needs, by tier.");
        // An empty comment, so the one explanation on requiredInitiate covers the whole group of
        // tier thresholds (1, 3, 6, 10, 15 by default).
        value("cards", "requiredAdept", 3.0, 0.0, 1000.0, "");
        value("cards", "requiredExpert", 6.0, 0.0, 1000.0, "");
        value("cards", "requiredMaster", 10.0, 0.0, 1000.0, "");
        value("cards", "requiredArchmage", 15.0, 0.0, 1000.0, "");
        // Closes "cards"; without it the next push would nest "affinity" inside it in the config
        // file, while the map keys would still say "affinity.*".
        BUILDER.pop();

        push("affinity", "School affinity (switch: schoolAffinity in general.toml).");
        value("affinity", "castGain", 1.0, 0.0, 1000.0, "Points for a counted cast of a spell of the school.");
        value("affinity", "killGain", 5.0, 0.0, 10000.0, "Points for a kill made with a spell of the school.");
        // The minimum of 1.0 keeps a boss kill from giving fewer points than a plain kill.
        value("affinity", "bossKillMultiplier", 3.0, 1.0, 100.0, "Kills of bosses give this many times the kill points.");
        value("affinity", "maxPoints", 1000.0, 1.0, 1000000.0, "Points of full affinity (the bonuses grow up to it).");
        value("affinity", "power", 0.20, 0.0, 5.0, "Main school at full affinity: power in the school (0.20 = +20%).");
        value("affinity", "manaCut", 0.10, 0.0, 0.9, "Main school at full affinity: less mana for its spells.");
        value("affinity", "cooldownCut", 0.10, 0.0, 0.9, "Main school at full affinity: shorter cooldowns for its spells.");
        value("affinity", "secondaryShare", 0.5, 0.0, 1.0, "The second and third chosen schools get this part of the bonuses.");
        // The range 0 to 1 makes this a fraction of points lost per day, not a count.
        value("affinity", "decayPerDay", 0.01, 0.0, 1.0,
                "At each new game day a school not used that day loses this part (only days online count).");
        BUILDER.pop();

        // --- Anomalies, nemeses, duels ---
        push("anomaly", "Anomalies (switch and timing: general.toml).");
        // The loop index n picks the same column from every inline array below, so each array must
        // have exactly four entries in this order. Example: n = 2 ("hard") gives mobs_hard 8,
        // waves_hard 4, health_hard 3.0, damage_hard 2.0 and reward_hard 2.5.
        final String[] levels = {"easy", "medium", "hard", "catastrophe"};
        for (int n = 0; n < 4; n++) {
            var level = levels[n];
            // The int defaults widen to double; i() rounds them back to whole numbers. The minimum
            // of 4 matches the split in the comment: half ranged and half melee, with at least 2
            // of each.
            value("anomaly", "mobs_" + level, (new int[]{4, 6, 8, 10})[n], 4.0, 50.0,
                    "Mobs per wave, " + level + " (at least 4: half of them, at least 2, ranged; the rest, at least 2, melee).");
            value("anomaly", "waves_" + level, (new int[]{3, 3, 4, 5})[n], 1.0, 20.0, "Waves before the guardian, " + level + ".");
            value("anomaly", "health_" + level, (new double[]{1.5, 2.0, 3.0, 5.0})[n], 0.1, 100.0,
                    "Health multiplier of the rift mobs, " + level + ".");
            value("anomaly", "damage_" + level, (new double[]{1.2, 1.5, 2.0, 3.0})[n], 0.1, 100.0,
                    "Damage multiplier (attacks and spells) of the rift mobs, " + level + ".");
            value("anomaly", "spellLevels_" + level, (new int[]{0, 1, 2, 4})[n], 0.0, 20.0,
                    "Levels added to the rift casters' spells, " + level + ".");
            value("anomaly", "scrollsMin_" + level, (new int[]{0, 1, 1, 2})[n], 0.0, 64.0,
                    "Scrolls of the school for each player, " + level + ": min and max.");
            // An empty comment, because the scrollsMin entry above already describes both bounds.
            value("anomaly", "scrollsMax_" + level, (new int[]{1, 1, 2, 3})[n], 0.0, 64.0, "");
            value("anomaly", "lootRolls_" + level, (new int[]{1, 1, 2, 3})[n], 0.0, 64.0,
                    "Rolls of the rewards/anomaly loot table for each player, " + level + ".");
            value("anomaly", "reward_" + level, (new double[]{1.0, 1.5, 2.5, 4.0})[n], 0.0, 100.0,
                    "Multiplier of the Arcane Points, affinity and rare-loot chance, " + level + ".");
        }
        // These two multiply on top of the level's rift-mob multipliers, so the minimum of 1.0
        // keeps the guardian at least as strong as a rift mob.
        value("anomaly", "guardianHealth", 6.0, 1.0, 100.0, "The guardian has this many times the health of a rift mob.");
        value("anomaly", "guardianDamage", 2.0, 1.0, 100.0, "And this many times its damage.");
        value("anomaly", "mobDropChance", 0.2, 0.0, 1.0, "Chance a rift mob drops its own loot (Iron's mages drop scrolls).");
        value("anomaly", "guardianDropChance", 1.0, 0.0, 1.0, "Chance the guardian drops its own loot.");
        value("anomaly", "points", 6.0, 0.0, 10000.0, "Arcane Points for closing an anomaly (times the reward multiplier).");
        value("anomaly", "affinity", 60.0, 0.0, 100000.0, "Affinity with the anomaly's school (times the reward multiplier).");
        value("anomaly", "rareChance", 0.03, 0.0, 1.0, "Chance of rare loot (rewards/elite), times the reward multiplier.");
        BUILDER.pop();

        push("nemesis", "Nemeses (switch, limits and timing: general.toml).");
        // Ranks are indexed like the anomaly levels. Example: n = 3 ("warlord") gives health 8.0,
        // damage 3.0, 4 minions, 3 strengths, 1 weakness, flee 0.55 and reward 5.0.
        final String[] ranks = {"scout", "veteran", "champion", "warlord"};
        for (int n = 0; n < 4; n++) {
            var r = ranks[n];
            value("nemesis", "health_" + r, (new double[]{2.0, 3.0, 5.0, 8.0})[n], 1.0, 100.0, "Health multiplier, " + r + ".");
            value("nemesis", "damage_" + r, (new double[]{1.5, 2.0, 2.5, 3.0})[n], 1.0, 100.0, "Attack damage multiplier, " + r + ".");
            value("nemesis", "minions_" + r, (new int[]{0, 2, 3, 4})[n], 0.0, 20.0, "Minions that come with it, " + r + ".");
            value("nemesis", "strengths_" + r, (new int[]{1, 2, 2, 3})[n], 0.0, 9.0, "Strengths, " + r + ".");
            // The cap of 4 weaknesses is lower than the cap of 9 strengths.
            value("nemesis", "weaknesses_" + r, (new int[]{2, 2, 1, 1})[n], 0.0, 4.0, "Weaknesses, " + r + ".");
            value("nemesis", "flee_" + r, (new double[]{0.25, 0.35, 0.45, 0.55})[n], 0.0, 1.0,
                    "Chance to flee when nearly beaten, " + r + ".");
            value("nemesis", "reward_" + r, (new double[]{1.0, 2.0, 3.0, 5.0})[n], 0.0, 100.0, "Reward multiplier, " + r + ".");
            value("nemesis", "scrolls_" + r, (new double[]{1.0, 1.0, 2.0, 3.0})[n], 0.0, 64.0,
                    "Scrolls of its school for each fighter, " + r + " (the victim gets double).");
        }
        value("nemesis", "birthChance", 0.10, 0.0, 1.0,
                "Chance that a mob which kills a player becomes their nemesis (a nemesis that kills again always ranks up).");
        // Thresholds for the three ranks above scout; the next two entries have empty comments so
        // this one explains all three. With the defaults, one kill (killPoints 2) reaches veteran,
        // and champion needs 4 points.
        value("nemesis", "rankPoints_veteran", 2.0, 1.0, 1000.0,
                "Rank points for Veteran, Champion and Warlord (a player kill gives killPoints, an escape escapePoints).");
        value("nemesis", "rankPoints_champion", 4.0, 1.0, 1000.0, "");
        value("nemesis", "rankPoints_warlord", 7.0, 1.0, 1000.0, "");
        value("nemesis", "killPoints", 2.0, 0.0, 100.0, "Rank points for killing a player again.");
        value("nemesis", "escapePoints", 1.0, 0.0, 100.0, "Rank points for fleeing a fight.");
        value("nemesis", "fleeHealth", 0.20, 0.0, 1.0, "Health share below which it may flee.");
        // Each of these four is a damage multiplier, not a reduction: 0.5 means half damage.
        // weakMult and fragileMult start at 1.0, so they never lower damage.
        value("nemesis", "resistMult", 0.5, 0.0, 1.0, "Damage it takes from a school it resists.");
        value("nemesis", "immuneMult", 0.1, 0.0, 1.0, "Damage it takes from a school it is immune to.");
        value("nemesis", "scarMult", 0.6, 0.0, 1.0, "Damage it takes from a school it has a scar against.");
        value("nemesis", "weakMult", 2.0, 1.0, 10.0, "Damage it takes from the school it is weak to.");
        value("nemesis", "fragileMult", 1.3, 1.0, 10.0, "Melee damage it takes when fragile.");
        value("nemesis", "regenPerSecond", 0.01, 0.0, 1.0, "Health share regenerated each second.");
        value("nemesis", "vampiric", 0.3, 0.0, 5.0, "Part of its damage it heals when vampiric.");
        value("nemesis", "reflect", 0.2, 0.0, 5.0, "Part of spell damage it sends back when reflecting.");
        value("nemesis", "minionRevealChance", 0.30, 0.0, 1.0, "Chance a killed minion gives away one of its master's hidden traits.");
        value("nemesis", "rewardPoints", 10.0, 0.0, 10000.0, "Arcane Points for defeating it (times the rank multiplier; its victims get double).");
        value("nemesis", "rewardAffinity", 100.0, 0.0, 100000.0, "Affinity with its school (times the rank multiplier).");
        value("nemesis", "rumourChance", 0.35, 0.0, 1.0, "Chance a rumour is about a nemesis (a hidden trait or its lair) instead of a spell.");
        value("nemesis", "riftGuardianChance", 0.5, 0.0, 1.0, "Chance a nemesis of the anomaly's school comes as its guardian.");
        BUILDER.pop();

        push("duels", "Mage duels (switch and distances: general.toml).");
        value("duels", "winPoints", 2.0, 0.0, 1000.0, "Arcane Points for a win, once per opponent per game day.");
        // Elo K factor: the most a single duel can move a rating; with the default 32 an even
        // match moves each rating by about 16.
        value("duels", "eloK", 32.0, 1.0, 200.0, "How fast ratings move (the Elo K factor).");
        BUILDER.pop();

        // --- Artificer's Almanac integration ---
        push("artifice", "Artificer's Almanac, when it is installed: Arcane Points and extra loot.");
        value("artifice", "sealPoints", 3.0, 0.0, 1000.0, "Arcane Points for breaking a seal.");
        value("artifice", "vaultPoints", 8.0, 0.0, 1000.0, "Arcane Points for clearing a Sealed Vault.");
        value("artifice", "materialPoints", 1.0, 0.0, 1000.0, "Arcane Points for a material new to the Almanac's collection.");
        value("artifice", "legendaryPoints", 3.0, 0.0, 1000.0, "Arcane Points for a legendary part new to the collection.");
        // The range 0 to 1 makes this a chance; the default 1.0 means every defeated nemesis rolls
        // Almanac loot.
        value("artifice", "nemesisLoot", 1.0, 0.0, 1.0,
                "Chance a defeated nemesis also gives Almanac loot (a staff part, maybe a scroll).");
        value("artifice", "anomalyLoot", 0.60, 0.0, 1.0, "Chance a closed anomaly also gives Almanac loot.");
        BUILDER.pop();

        // --- The familiar ---
        push("familiar", "The school familiar (switch: general.toml).");
        // Compared with affinity.maxPoints: with the defaults, 0.25 × 1000 = 250 affinity points
        // in the main school.
        value("familiar", "unlockShare", 0.25, 0.0, 1.0, "Share of full affinity in the main school at which the familiar appears (tier 1).");
        value("familiar", "damage", 2.0, 0.0, 1000.0, "Damage of its bolt at tier 1.");
        // Example with the defaults: a tier-3 bolt is 2.0 + 2 × 0.5 × 2.0 = 4.0 damage.
        value("familiar", "damagePerTier", 0.5, 0.0, 10.0, "Extra damage per tier above 1 (0.5 = +50% of the tier-1 damage).");
        // Its minimum of 20 ticks matches the floor in the next entry's comment; with the
        // defaults, tier 3 fires every 70 − 2 × 10 = 50 ticks.
        value("familiar", "intervalTicks", 70.0, 20.0, 1200.0, "Ticks between bolts at tier 1.");
        value("familiar", "intervalPerTier", 10.0, 0.0, 200.0, "Ticks less per tier above 1 (never under 20).");
        value("familiar", "range", 16.0, 2.0, 64.0, "How far from its owner a foe can be.");
        value("familiar", "attuneTicks", 600.0, 20.0, 72000.0,
                "It takes on the school of its owner's last spell for this long (ticks), then goes back to the main school.");
        BUILDER.pop();

        // --- The Perk Shop: cosmetics by kind ---
        push("cosmetics", "Perk Shop cosmetics (no effect on fights): Arcane Points each costs, by kind.");
        value("cosmetics", "prefixCost", 8.0, 0.0, 10000.0, "A title prefix colour.");
        value("cosmetics", "trailCost", 15.0, 0.0, 10000.0, "A particle trail when casting.");
        value("cosmetics", "frameCost", 10.0, 0.0, 10000.0, "A tint of the atlas's cover.");
        BUILDER.pop();

        // --- The personal bestiary (Trophies) ---
        push("bestiary", "Your personal bestiary (Trophies): knowledge of each magic mob. Kills are"
                + " the hunter's knowledge kills, so it needs hunter in general.toml.");
        // The minima of 2 and 3 on these two entries match the floors that bossDivisor's comment
        // gives. Example: with the defaults a boss needs 25 / 5 = 5 kills for tier III.
        value("bestiary", "veteranKills", 25.0, 2.0, 100000.0,
                "Kills of one kind for tier III (tier I: seen, tier II: defeated once)."
                        + " It shows the drops and weaknesses.");
        value("bestiary", "masterKills", 100.0, 3.0, 100000.0,
                "Kills of one kind for tier IV, which gives a damage bonus against that kind.");
        value("bestiary", "bossDivisor", 5.0, 1.0, 1000.0,
                "Bosses need this many times fewer kills for tiers III and IV (never under 2 and 3).");
        value("bestiary", "masterDamage", 0.05, 0.0, 5.0,
                "Tier IV: more spell damage against that kind (0.05 = +5%), on top of the hunter's knowledge.");
        value("bestiary", "seenRange", 32.0, 4.0, 128.0,
                "A magic mob counts as seen when it casts a spell within this many blocks of you.");
        // A page here is a dimension's or a mod's group of magic mobs.
        value("bestiary", "groupMin", 3.0, 1.0, 1000.0,
                "A dimension or a mod finishes a page of the bestiary (a title)"
                        + " only when it has at least this many magic mobs.");
        BUILDER.pop();

        // --- The tree points (the Perk Shop's constellation) ---
        push("tree", "Tree points (the constellation of the Perk Shop): earned, never bought."
                + " Needs the Perk Shop (shop in general.toml).");
        value("tree", "daily", 1.0, 0.0, 1000.0, "Tree points for a daily challenge.");
        value("tree", "weekly", 3.0, 0.0, 1000.0, "Tree points for a weekly challenge.");
        value("tree", "beastSeen", 0.0, 0.0, 1000.0,
                "Tree points when a kind of magic mob reaches bestiary tier I (seen).");
        value("tree", "beastDefeated", 1.0, 0.0, 1000.0, "...tier II (defeated).");
        value("tree", "beastVeteran", 1.0, 0.0, 1000.0, "...tier III (veteran).");
        value("tree", "beastMaster", 2.0, 0.0, 1000.0, "...tier IV (master).");
        value("tree", "bossMultiplier", 2.0, 1.0, 100.0, "Bestiary tiers of bosses give this many times the points.");
        value("tree", "pageDone", 3.0, 0.0, 1000.0, "Tree points for finishing a page of the bestiary (a dimension or a mod).");
        // Keys are cost_0 to cost_4, numbered by rarity index rather than named. With the
        // defaults, Common (cost_0) costs 1 and Legendary (cost_4) costs 5.
        for (int r = 0; r < 5; r++) {
            value("tree", "cost_" + r, (new int[]{1, 1, 2, 3, 5})[r], 0.0, 1000.0,
                    "Tree points a perk costs, " + (new String[]{"Common", "Uncommon", "Rare", "Epic", "Legendary"})[r]
                            + " (perkShopTree in general.toml).");
        }
        // A rarity number from 1 to 5 rather than a cost index; the default 3.0 is read by i() as
        // a whole number.
        value("tree", "keystoneRarity", 3.0, 1.0, 5.0,
                "Perks of this rarity and above are keystones: they need a perk slot."
                        + " Smaller ones work as soon as they are bought.");
        // A 0 or 1 switch stored as a double, since every entry here is a DoubleValue.
        value("tree", "connected", 1.0, 0.0, 1.0,
                "1: a perk can be bought only when a perk it is connected to (the one before it in its arm)"
                        + " is owned. 0: any perk at any time.");
        value("tree", "respecArm", 5.0, 0.0, 10000.0,
                "Arcane Points to take back all the perks of one arm of the constellation (their points come back).");
        value("tree", "respecAll", 15.0, 0.0, 10000.0, "Arcane Points to take back every perk.");
        BUILDER.pop();

        // --- Title perks ---
        push("titles", "What the worn title gives.");
        value("titles", "apprenticeMana", 10.0, 0.0, 10000.0, "Apprentice: max mana.");
        value("titles", "adeptPower", 0.03, 0.0, 5.0, "Adept: spell power.");
        value("titles", "magusPower", 0.05, 0.0, 5.0, "Magus: spell power.");
        value("titles", "magusMana", 20.0, 0.0, 10000.0, "Magus: max mana.");
        value("titles", "archmagePower", 0.08, 0.0, 5.0, "Archmage: spell power.");
        value("titles", "archmageCooldown", 0.05, 0.0, 0.9, "Archmage: cooldown reduction.");
        value("titles", "schoolMasterPower", 0.10, 0.0, 5.0, "School Master: power in that school.");
        value("titles", "grandmasterChance", 0.10, 0.0, 1.0, "Grandmaster: chance a cast counts twice for mastery.");
        // The minimum of 1.0 keeps this multiplier from weakening reactions.
        value("titles", "alchemistReactions", 1.25, 1.0, 10.0, "Alchemist: reaction strength multiplier.");
        value("titles", "hunterTiers", 1.0, 0.0, 10.0, "Monster Hunter: extra hunter's knowledge tiers.");
        // The suffix is the count of nemeses defeated; three fixed keys, not a loop.
        value("titles", "nemesisDamage_1", 0.10, 0.0, 5.0, "Nemesis Hunter (1 defeated): more damage to nemeses and elites.");
        value("titles", "nemesisDamage_5", 0.20, 0.0, 5.0, "Nemesis Slayer (5 defeated).");
        value("titles", "nemesisDamage_10", 0.30, 0.0, 5.0, "Nemesis Bane (10 defeated).");
        BUILDER.pop();

        // --- The Perk Shop ---
        push("shop", "Perk Shop perks (bought with Arcane Points). Costs and slots are in general.toml.");
        value("shop", "power_1", 0.03, 0.0, 5.0, "Power I: spell power.");
        value("shop", "power_2", 0.05, 0.0, 5.0, "Power II: spell power.");
        value("shop", "power_3", 0.08, 0.0, 5.0, "Power III: spell power.");
        value("shop", "crit_1", 0.05, 0.0, 1.0, "Critical Spell I: chance.");
        value("shop", "crit_2", 0.10, 0.0, 1.0, "Critical Spell II: extra chance.");
        value("shop", "critDamage", 0.5, 0.0, 10.0, "Critical spell: extra damage of the hit (0.5 = +50%).");
        value("shop", "archpower", 0.12, 0.0, 5.0, "Archpower: spell power.");
        value("shop", "archpowerResist", 0.05, 0.0, 1.0, "Archpower: resistance lost.");
        // Avatar adds levels and has its own drawback key, drawback_avatar.
        value("shop", "avatar", 1.0, 0.0, 10.0, "Avatar: levels added to every spell.");
        // The drawback_ keys are read by ShopPerks.drawback as "shop.drawback_" + the perk id; 0
        // means no drawback.
        value("shop", "drawback_avatar", 4.0, 0.0, 1000.0, "Avatar's drawback: max health lost.");
        value("shop", "tough_1", 0.05, 0.0, 5.0, "Toughness I: spell resistance.");
        value("shop", "tough_2", 0.08, 0.0, 5.0, "Toughness II: spell resistance.");
        value("shop", "vital_1", 2.0, 0.0, 1000.0, "Vitality I: max health.");
        value("shop", "vital_2", 4.0, 0.0, 1000.0, "Vitality II: max health.");
        value("shop", "bastionHealth", 0.30, 0.0, 1.0, "Last Bastion: health share that sets it off.");
        value("shop", "bastionCooldown", 60.0, 1.0, 3600.0, "Last Bastion: seconds between uses.");
        value("shop", "counterChance", 0.20, 0.0, 1.0, "Counterspell: chance.");
        value("shop", "counterPart", 0.30, 0.0, 10.0, "Counterspell: part of the spell's damage sent back.");
        value("shop", "undyingCooldown", 600.0, 1.0, 36000.0, "Undying: seconds between saves.");
        value("shop", "undyingHealth", 4.0, 1.0, 1000.0, "Undying: health left after a save.");
        value("shop", "bond_1", 0.10, 0.0, 5.0, "Bond I: summon damage.");
        value("shop", "bond_2", 0.15, 0.0, 5.0, "Bond II: summon damage.");
        value("shop", "legion", 0.25, 0.0, 10.0, "Legion: summon health.");
        value("shop", "horde", 0.40, 0.0, 5.0, "Horde: summon damage.");
        value("shop", "drawback_horde", 0.10, 0.0, 1.0, "Horde's drawback: movement speed lost (0.10 = -10%).");
        value("shop", "summonLord", 0.50, 0.0, 10.0, "Summon Lord: summon damage and health.");
        // The key keeps the perk id with its underscore ("summon_lord") so that "shop.drawback_" +
        // id matches it, unlike the camel-case summonLord value.
        value("shop", "drawback_summon_lord", 0.10, 0.0, 1.0, "Summon Lord's drawback: longer cooldowns.");
        value("shop", "well_1", 25.0, 0.0, 10000.0, "Mana Well I: max mana.");
        value("shop", "well_2", 50.0, 0.0, 10000.0, "Mana Well II: max mana.");
        value("shop", "flow_1", 0.10, 0.0, 10.0, "Flow I: mana regeneration.");
        value("shop", "flow_2", 0.30, 0.0, 10.0, "Flow II: mana regeneration.");
        value("shop", "focus_1", 0.05, 0.0, 0.9, "Focus: cast time reduction.");
        value("shop", "cool_1", 0.05, 0.0, 0.9, "Cooling I: cooldown reduction.");
        value("shop", "cool_2", 0.08, 0.0, 0.9, "Cooling II: cooldown reduction.");
        value("shop", "drain", 10.0, 0.0, 10000.0, "Mana Drain: mana per kill.");
        value("shop", "echo", 0.08, 0.0, 1.0, "Echo: chance of a free cast.");
        value("shop", "infinity", 0.10, 0.0, 1.0, "Infinity: extra chance of a free cast.");
        value("shop", "drawback_infinity", 0.15, 0.0, 1.0, "Infinity's drawback: max mana lost.");
        value("shop", "swift", 0.03, 0.0, 5.0, "Lightfoot: movement speed.");
        value("shop", "student", 0.10, 0.0, 10.0, "Student: experience from mobs.");
        value("shop", "luck", 1.0, 0.0, 100.0, "Luck: luck.");
        value("shop", "hunterEye", 0.10, 0.0, 1.0, "Hunter's Eye: chance a kill counts twice.");
        value("shop", "fastMastery", 0.25, 0.0, 1.0, "Fast Mastery: chance a cast counts twice.");
        value("shop", "scrollLuck", 0.10, 0.0, 1.0, "Scroll Luck: chance of a scroll from a boss or an elite.");
        value("shop", "cataclysm", 1.5, 1.0, 10.0, "Cataclysm: reaction strength multiplier.");
        BUILDER.pop();

        // --- Difficulty scaling ---
        push("difficulty", "Difficulty scaling (the switch, radius and top bonuses are in general.toml).");
        // The weights are range-checked one by one; nothing in this class makes them add up to
        // 100.
        value("difficulty", "weightSpells", 30.0, 0.0, 100.0,
                "Power score weights (they should add up to 100): spell power...");
        value("difficulty", "weightDefence", 20.0, 0.0, 100.0, "...resistance and armour...");
        value("difficulty", "weightAtlas", 30.0, 0.0, 100.0, "...atlas progress...");
        value("difficulty", "weightGear", 20.0, 0.0, 100.0, "...and gear rarity.");
        value("difficulty", "eliteHealth", 0.5, 0.0, 10.0, "Elites: extra health.");
        value("difficulty", "eliteDamage", 0.25, 0.0, 10.0, "Elites: extra damage.");
        // The minimum of 1 keeps the divisor from being 0; with the default 3, tier 6 casts two
        // levels higher.
        value("difficulty", "tiersPerSpellLevel", 3.0, 1.0, 10.0, "Magic mobs cast one level higher for every this many tiers.");
        value("difficulty", "experiencePerTier", 0.1, 0.0, 10.0, "Extra experience per tier.");
        value("difficulty", "eliteExperience", 2.0, 1.0, 100.0, "Experience multiplier of elites.");
        value("difficulty", "pointChancePerTier", 0.01, 0.0, 1.0, "Chance per tier that a scaled monster gives an Arcane Point.");
        BUILDER.pop();

        // --- Challenges ---
        push("challenges", "Challenge rewards besides the loot tables spell_atlas:rewards/daily and rewards/challenge.");
        value("challenges", "dailyExperience", 40.0, 0.0, 100000.0, "Experience points for a daily challenge.");
        value("challenges", "weeklyExperience", 160.0, 0.0, 100000.0, "Experience points for a weekly challenge.");
        // Used as a 0 or 1 switch, like tree.connected.
        value("challenges", "weeklyScroll", 1.0, 0.0, 1.0, "1 = a weekly challenge also gives a random Rare scroll.");
        BUILDER.pop();

        // --- Pack goals ---
        push("packGoals", "Pack goals (the Pack tab), besides the loot table spell_atlas:rewards/pack_goal.");
        value("packGoals", "experience", 60.0, 0.0, 100000.0, "Experience points for a finished pack goal.");
        BUILDER.pop();

        // Built only after the last pop, so the spec holds every section defined above.
        SPEC = BUILDER.build();
    }

    /**
     * The comment must be set before push so that it attaches to the new section and not to the
     * entry that follows.
     */
    private static void push(String section, String comment) {
        BUILDER.comment(comment).push(section);
    }

    /**
     * Registers the entry on the builder inside the open section and stores the returned handle
     * under its full key, which is what d(), snapshot and defaults read.
     */
    private static void value(String section, String key, double def, double min, double max, String comment) {
        VALUES.put(section + "." + key, BUILDER.comment(comment).defineInRange(key, def, min, max));
    }

    /**
     * Private constructor: the class holds only static state and methods.
     */
    private Balance() {
    }

    /** A balancing value by "section.key": the synced value if there is one, else the config's, else its default. */
    public static double d(String key) {
        // Reads the volatile field once, so the check and the get below use the same map even if
        // setSynced replaces it in between.
        var s = synced;
        // A key that is missing from the synced map falls through to the local config. Values come
        // from Map.copyOf, which rejects nulls, so get never returns null here.
        if (s != null && s.containsKey(key)) return s.get(key);
        var value = VALUES.get(key);
        // An unknown key gives 0.0 instead of throwing, so callers see a missing key as a zero
        // bonus.
        if (value == null) return 0.0;
        try {
            // Reads the loaded config; the catch below handles the case where it is not loaded
            // yet.
            return value.get();
        } catch (IllegalStateException notLoadedOnClient) {
            // The config is not loaded yet: fall back to the default.
            return value.getDefault();
        }
    }

    /** A balancing value as a whole number. */
    public static int i(String key) {
        // Math.round rounds halves up (2.5 → 3), and the cast turns its long result into an int; a
        // fraction such as 0.04 becomes 0, so i() suits only whole-number entries.
        return (int) Math.round(d(key));
    }

    /** A copy of every balancing value. */
    public static Map<String, Double> snapshot() {
        var out = new LinkedHashMap<String, Double>();
        // Reads each handle's local config value, ignoring any synced map, in definition order.
        VALUES.forEach((k, v) -> out.put(k, v.get()));
        return out;
    }

    /** The shipped defaults. */
    public static Map<String, Double> defaults() {
        var out = new LinkedHashMap<String, Double>();
        // getDefault gives the default given in value(), not the value stored in the file.
        VALUES.forEach((k, v) -> out.put(k, v.getDefault()));
        return out;
    }

    /** Installs the server's effective balancing values. */
    public static void setSynced(Map<String, Double> values) {
        // Map.copyOf takes an unmodifiable copy, so later changes to the caller's map have no
        // effect; it throws on null keys or values. The volatile write lets readers see the whole
        // new map at once.
        synced = Map.copyOf(values);
    }
}
