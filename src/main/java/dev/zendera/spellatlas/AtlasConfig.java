/*
 * Defines the atlas options as typed entries of one NeoForge ModConfigSpec and keeps their handles
 * in static fields for the rest of the mod to read. Each field calls the shared BUILDER in
 * declaration order. comment() attaches the text written above a key, then define, defineInRange
 * or defineListAllowEmpty registers that key with its default, its bounds or its element check,
 * and returns a handle. SPEC is built last from the same builder, so Java's static initialisation
 * order puts every entry above it into the spec. The class holds no other state and cannot be
 * instantiated.
 */
package dev.zendera.spellatlas;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AtlasConfig {

    /**
     * Every field initializer below chains onto this one builder. A comment() call applies to the
     * next define call only. Keeping the builder private means no other class can add entries to
     * it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Each handle returns the loaded value through get(). A caller that stores the result of get()
     * keeps that value even if the config changes later.
     */
    public static final ModConfigSpec.BooleanValue IRONS_ONLY = BUILDER
            .comment("Only Iron's Spells 'n Spellbooks itself: spells, schools, reactions, school relations, gear sets and",
                    "guide pages of addons are left out, even when the addons are installed. Takes full effect after /reload.")
            .define("ironsOnly", false);

    /**
     * In defineListAllowEmpty, the third argument supplies the value of a newly added element,
     * here an empty string. The fourth argument is tested against each element. Here it checks
     * only the type, so any string passes whatever its form. An empty list is accepted.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_NAMESPACES = BUILDER
            .comment("Mods whose spells are not listed in the atlas (mob-only or developer spells).")
            .defineListAllowEmpty("excludedNamespaces", List.of("spellcastingmobs", "darkdoppelganger", "aces_spell_utils"),
                    () -> "", o -> o instanceof String);

    /**
     * The default is empty, so no school is left out until the file lists some. As with the
     * namespace list, the element check accepts any string. A malformed id, such as one without a
     * colon, is not rejected by the spec itself.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_SCHOOLS = BUILDER
            .comment("Schools whose spells are not listed in the atlas, by id (\"irons_spellbooks:eldritch\")",
                    "or every school of a mod as \"mod:*\". Their pages are hidden too.")
            .defineListAllowEmpty("excludedSchools", List.of(), () -> "", o -> o instanceof String);

    public static final ModConfigSpec.BooleanValue ANNOUNCE = BUILDER
            .comment("Show a toast to the player when a new spell is recorded.")
            .define("announceDiscoveries", true);

    /**
     * announceDiscoveries concerns only the discovering player. This key and the next two control
     * chat messages sent to everyone.
     */
    public static final ModConfigSpec.BooleanValue BROADCAST_LEGENDARY = BUILDER
            .comment("Tell everyone in chat when a player discovers a Legendary spell.")
            .define("broadcastLegendary", true);

    public static final ModConfigSpec.BooleanValue BROADCAST_SCHOOL = BUILDER
            .comment("Tell everyone in chat when a player has discovered every spell of a school.")
            .define("broadcastSchoolComplete", true);

    /**
     * A new element starts at 0. The check tests only the type, so zero or negative counts pass.
     * collectionRewards refers back to this list for its milestone rewards.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> BROADCAST_MILESTONES = BUILDER
            .comment("Tell everyone in chat when a player reaches one of these discovery counts.")
            .defineListAllowEmpty("broadcastMilestones", List.of(50, 100, 200, 300), () -> 0, o -> o instanceof Integer);

    public static final ModConfigSpec.BooleanValue RANKING = BUILDER
            .comment("Let players see the server ranking in the atlas.")
            .define("ranking", true);

    /**
     * There is one entry per mastery rank, and the defaults give three. The check requires each
     * element to be a positive Integer, so 0 or a negative count is rejected. A newly added
     * element starts at 1. With the defaults, 1000 casts of one spell meet the first two
     * thresholds but not 10000.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> MASTERY_THRESHOLDS = BUILDER
            .comment("Casts of the same spell needed for each mastery rank. Operators can change it in game:",
                    "/spellatlas mastery thresholds 100 1000 10000")
            .defineListAllowEmpty("masteryThresholds", List.of(100, 1000, 10000), () -> 1,
                    o -> o instanceof Integer i && i > 0);

    /**
     * masteryPerks names this key as its requirement. The two are still separate keys, and nothing
     * in this class ties them together.
     */
    public static final ModConfigSpec.BooleanValue MASTERY_BONUS = BUILDER
            .comment("Each mastery rank adds one level to that spell when the player casts it.")
            .define("masteryBonusLevels", true);

    public static final ModConfigSpec.BooleanValue SPELL_OF_DAY = BUILDER
            .comment("Each day one spell (the same for everyone) counts extra toward mastery.")
            .define("spellOfTheDay", true);

    /**
     * The spec holds the value between 1 and 10. At 1, a cast of the spell of the day counts as
     * one cast, the same as any other spell, so the lowest value removes the extra.
     */
    public static final ModConfigSpec.IntValue SPELL_OF_DAY_MULTIPLIER = BUILDER
            .comment("How many casts one cast of the spell of the day counts as.")
            .defineInRange("spellOfTheDayMultiplier", 2, 1, 10);

    public static final ModConfigSpec.BooleanValue SHARING = BUILDER
            .comment("Players can shift-click a discovered spell in the atlas to show it in chat.")
            .define("spellSharing", true);

    /**
     * The items come from the named loot tables, not from this file. Changing the rewards
     * therefore takes a datapack, not a config edit.
     */
    public static final ModConfigSpec.BooleanValue COLLECTION_REWARDS = BUILDER
            .comment("Give items for completing a school, reaching a discovery milestone (broadcastMilestones) and each",
                    "mastery rank. The items come from the loot tables spell_atlas:rewards/* (override them in a datapack).")
            .define("collectionRewards", true);

    public static final ModConfigSpec.BooleanValue TITLES = BUILDER
            .comment("Players can earn titles (Apprentice, Archmage, Fire Master...) and show one before their name.")
            .define("titles", true);

    public static final ModConfigSpec.BooleanValue TITLE_BONUSES = BUILDER
            .comment("The title a player wears gives a small bonus (Archmage: spell power, Alchemist: stronger reactions...).")
            .define("titleBonuses", true);

    public static final ModConfigSpec.BooleanValue SCHOOL_RELATIONS = BUILDER
            .comment("Loose school dependencies: spells hit harder against targets of an opposite school (Holy and Blood,",
                    "Fire and Ice...) and softer against their own school. Datapack: data/<ns>/spell_atlas_school_relations.")
            .define("schoolRelations", true);

    /**
     * The range is 0 to 3. By its comment, 0 removes the relations and 1 keeps them as written, so
     * 2 doubles each relation's strength.
     */
    public static final ModConfigSpec.DoubleValue RELATION_STRENGTH = BUILDER
            .comment("Scales every relation (1 = as written, 0 = none).")
            .defineInRange("schoolRelationStrength", 1.0, 0.0, 3.0);

    /**
     * This is a multiplier, not a bonus. The default 0.85 leaves 85% of the damage against a
     * target of the spell's own school. Values above 1, up to 2, are allowed and would make the
     * same school hit harder instead.
     */
    public static final ModConfigSpec.DoubleValue SAME_SCHOOL = BUILDER
            .comment("Damage multiplier of a spell against a target of its own school.")
            .defineInRange("sameSchoolMultiplier", 0.85, 0.1, 2.0);

    public static final ModConfigSpec.BooleanValue CHALLENGES = BUILDER
            .comment("Weekly challenges: the same few goals for everyone each game week (seven days of the game world),",
                    "with a reward (spell_atlas:rewards/challenge).")
            .define("weeklyChallenges", true);

    /**
     * The range is 1 to 6, so a week has at least one challenge while weeklyChallenges is on.
     */
    public static final ModConfigSpec.IntValue CHALLENGE_COUNT = BUILDER
            .comment("How many challenges each week has.")
            .defineInRange("challengesPerWeek", 3, 1, 6);

    public static final ModConfigSpec.BooleanValue PACK_GOALS = BUILDER
            .comment("Pack goals: one-time goals, listed in the Pack tab, that only exist when the mods they are about are installed",
                    "(datapack files data/<ns>/spell_atlas_goals/*.json). A finished goal gives Arcane Points and the loot table spell_atlas:rewards/pack_goal.")
            .define("packGoals", true);

    /**
     * By its comment, packGoals is a precondition for this key. With packGoals off, these
     * generated goals have nothing to be added to.
     */
    public static final ModConfigSpec.BooleanValue AUTO_PACK_GOALS = BUILDER
            .comment("Also make a discover and a cast goal for every Iron's addon that adds spells (needs packGoals).")
            .define("autoPackGoals", true);

    public static final ModConfigSpec.BooleanValue DAILY_CHALLENGES = BUILDER
            .comment("Daily challenges: smaller goals for everyone each game day (the overworld's day; sleeping starts a new one),",
                    "with a reward (spell_atlas:rewards/daily).")
            .define("dailyChallenges", true);

    /**
     * The range is 1 to 4, narrower than the weekly range of 1 to 6.
     */
    public static final ModConfigSpec.IntValue DAILY_COUNT = BUILDER
            .comment("How many challenges each game day has.")
            .defineInRange("dailyChallengesPerDay", 2, 1, 4);

    public static final ModConfigSpec.BooleanValue BESTIARY = BUILDER
            .comment("Record which spells magic mobs cast and what they drop, for the bestiary in the guide.")
            .define("bestiary", true);

    public static final ModConfigSpec.BooleanValue RUMOURS = BUILDER
            .comment("Exploring now and then gives a rumour: a hint where to find one of your undiscovered spells.")
            .define("rumours", true);

    /**
     * Chests and kills are two separate counters. By the defaults, a rumour comes for every 4
     * fresh chests or for every 40 monsters defeated. The minimum of 1 on both means a step is
     * never zero.
     */
    public static final ModConfigSpec.IntValue RUMOUR_CHESTS = BUILDER
            .comment("Fresh loot chests to open for one rumour.")
            .defineInRange("rumourEveryChests", 4, 1, 100);

    public static final ModConfigSpec.IntValue RUMOUR_KILLS = BUILDER
            .comment("Monsters to defeat for one rumour.")
            .defineInRange("rumourEveryKills", 40, 1, 1000);

    public static final ModConfigSpec.BooleanValue REACTIONS = BUILDER
            .comment("School reactions: a target hit by spells of two different schools within a few seconds reacts",
                    "(Fire then Ice: Thermal Shock...). The reactions are datapack files: data/<ns>/spell_atlas_reactions/*.json.")
            .define("reactions", true);

    public static final ModConfigSpec.IntValue REACTION_WINDOW = BUILDER
            .comment("Seconds a school's mark stays on a target, waiting for a spell of another school.")
            .defineInRange("reactionWindowSeconds", 4, 1, 30);

    /**
     * The cooldown may be 0, unlike the window, whose minimum is 1. With the defaults, a mark
     * waits 4 seconds, and the same target can react again 3 seconds after a reaction.
     */
    public static final ModConfigSpec.IntValue REACTION_COOLDOWN = BUILDER
            .comment("Seconds before the same target can react again.")
            .defineInRange("reactionCooldownSeconds", 3, 0, 60);

    /**
     * The range is 0 to 5. At 0 the reactions' extra amounts scale to nothing, and at 5 they are
     * five times the written amounts.
     */
    public static final ModConfigSpec.DoubleValue REACTION_STRENGTH = BUILDER
            .comment("Scales the reactions' extra damage, healing and mana (1 = as written in the reaction files).")
            .defineInRange("reactionStrength", 1.0, 0.0, 5.0);

    /**
     * With perks off, each rank simply adds one level. This key therefore changes the rank bonus
     * only while masteryBonusLevels is on.
     */
    public static final ModConfigSpec.BooleanValue PERKS = BUILDER
            .comment("Mastery perks: for each mastery rank of a spell the player picks Power (+1 level), Thrift (less mana)",
                    "or Haste (shorter cooldown). Off: every rank is +1 level. Needs masteryBonusLevels.")
            .define("masteryPerks", true);

    /**
     * Two perks at 0.2 give 36% rather than 40% because each cut applies to what remains: 0.8 ×
     * 0.8 = 0.64 of the cost is left. The upper bound of 0.9 keeps a single cut short of the whole
     * cost.
     */
    public static final ModConfigSpec.DoubleValue PERK_MANA = BUILDER
            .comment("Mana cost cut by each Thrift perk (0.2 = 20%, two perks: 36%).")
            .defineInRange("perkManaCut", 0.2, 0.0, 0.9);

    /**
     * Cuts compound here the same way as perkManaCut, applied to the cooldown. Three Haste perks
     * at 0.2 leave 0.8 × 0.8 × 0.8 = 0.512, about 51% of the cooldown.
     */
    public static final ModConfigSpec.DoubleValue PERK_COOLDOWN = BUILDER
            .comment("Cooldown cut by each Haste perk (0.2 = 20%, two perks: 36%).")
            .defineInRange("perkCooldownCut", 0.2, 0.0, 0.9);

    /**
     * This price applies only to changing a perk already picked, not to the first pick. At 0 a
     * change is free.
     */
    public static final ModConfigSpec.IntValue PERK_CHANGE_COST = BUILDER
            .comment("Arcane Essence it costs to change a perk that was already picked (0 = free).")
            .defineInRange("perkChangeCost", 4, 0, 64);

    public static final ModConfigSpec.BooleanValue KNOWLEDGE = BUILDER
            .comment("Atlas knowledge: a completed school gives power in that school, every knowledgeManaEvery discovered",
                    "spells give max mana, and the complete atlas gives spell power.")
            .define("knowledgeBonuses", true);

    /**
     * The range is 0 to 1, so one completed school adds at most +100% power in that school.
     */
    public static final ModConfigSpec.DoubleValue KNOWLEDGE_SCHOOL = BUILDER
            .comment("Power in a school for discovering all of its spells (0.05 = +5%).")
            .defineInRange("knowledgeSchoolPower", 0.05, 0.0, 1.0);

    public static final ModConfigSpec.IntValue KNOWLEDGE_MANA_EVERY = BUILDER
            .comment("Discovered spells for each step of extra max mana.")
            .defineInRange("knowledgeManaEvery", 25, 1, 1000);

    /**
     * With the defaults, 50 discovered spells make two full steps of 25, which gives 20 extra max
     * mana. An amount of 0 keeps the steps but adds no mana.
     */
    public static final ModConfigSpec.IntValue KNOWLEDGE_MANA = BUILDER
            .comment("Max mana for each step.")
            .defineInRange("knowledgeManaAmount", 10, 0, 1000);

    public static final ModConfigSpec.DoubleValue KNOWLEDGE_COMPLETE = BUILDER
            .comment("Spell power for discovering every spell in the atlas (0.1 = +10%).")
            .defineInRange("knowledgeCompletePower", 0.10, 0.0, 1.0);

    public static final ModConfigSpec.BooleanValue CARDS = BUILDER
            .comment("Perk cards: five cards per school, bought with experience levels, unlocked by discovering the school's spells.")
            .define("perkCards", true);

    /**
     * Costs are read by position: index 0 is Common and index 4 is Legendary, which is why the
     * default holds five values. Zero is accepted, so a tier can be made free. A newly added
     * element starts at 5.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> CARD_COSTS = BUILDER
            .comment("Experience levels a card costs, by tier: Common, Uncommon, Rare, Epic, Legendary.")
            .defineListAllowEmpty("perkCardCosts", List.of(5, 10, 20, 30, 50), () -> 5,
                    o -> o instanceof Integer i && i >= 0);

    /**
     * The reset is paid in Arcane Essence, while the refunded cards were bought with levels. At 0
     * the reset is free.
     */
    public static final ModConfigSpec.IntValue CARD_RESET_COST = BUILDER
            .comment("Arcane Essence a reset of all cards costs (the spent levels come back).")
            .defineInRange("perkCardResetCost", 16, 0, 640);

    public static final ModConfigSpec.BooleanValue SHOP = BUILDER
            .comment("The Perk Shop: universal perks bought with Arcane Points and worn in perk slots.")
            .define("perkShop", true);

    /**
     * When this is false, the prices in perkShopCosts apply and every perk uses a slot. When true,
     * perks cost tree points instead and only keystones take slots.
     */
    public static final ModConfigSpec.BooleanValue SHOP_TREE = BUILDER
            .comment("The Perk Shop as a constellation: perks are bought with tree points (earned from challenges and the bestiary), small perks work",
                    "as soon as they are bought, and only keystones (Epic and Legendary) need a perk slot. false: the classic shop list, bought with",
                    "Arcane Points, every perk worn in a slot.")
            .define("perkShopTree", true);

    /**
     * These are five positional prices in the same rarity order as perkCardCosts, but in Arcane
     * Points. Zero is allowed.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> SHOP_COSTS = BUILDER
            .comment("Arcane Points a shop perk costs, by rarity: Common, Uncommon, Rare, Epic, Legendary.")
            .defineListAllowEmpty("perkShopCosts", List.of(3, 6, 10, 16, 25), () -> 3,
                    o -> o instanceof Integer i && i >= 0);

    /**
     * The base may be 0. Every other source of slots is added on top, and perkSlotsMax caps the
     * total.
     */
    public static final ModConfigSpec.IntValue SHOP_BASE_SLOTS = BUILDER
            .comment("Perk slots every player has.")
            .defineInRange("perkSlotsBase", 4, 0, 9);

    /**
     * Each entry is a discovery count that opens one more slot. With the defaults, a player with
     * 250 discoveries has passed both counts and gains two slots. Entries must be positive.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> SHOP_DISCOVERY_SLOTS = BUILDER
            .comment("Discovered spells that each open one more perk slot.")
            .defineListAllowEmpty("perkSlotsForDiscoveries", List.of(100, 250), () -> 100,
                    o -> o instanceof Integer i && i > 0);

    /**
     * There is one price per buyable slot, so the list length sets how many slots can be bought.
     * With the defaults, the first bought slot costs 60 points and the second 120.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> SHOP_SLOT_COSTS = BUILDER
            .comment("Arcane Points for each perk slot a player can buy (one number per slot).")
            .defineListAllowEmpty("perkSlotCosts", List.of(60, 120), () -> 60,
                    o -> o instanceof Integer i && i >= 0);

    /**
     * The defaults fill the cap exactly: 4 base + 2 for discoveries + 2 bought + 1 sigil = 9.
     * Raising any of those sources without raising this cap gains nothing beyond 9, since the cap
     * holds the total.
     */
    public static final ModConfigSpec.IntValue SHOP_MAX_SLOTS = BUILDER
            .comment("Most perk slots a player can have (base + discoveries + bought + a sigil).")
            .defineInRange("perkSlotsMax", 9, 1, 20);

    /**
     * Unlike a card reset, this reset keeps bought slots; only the points spent on perks come
     * back.
     */
    public static final ModConfigSpec.IntValue SHOP_RESET_COST = BUILDER
            .comment("Arcane Essence a Perk Shop reset costs (the spent points come back; bought slots stay).")
            .defineInRange("perkShopResetCost", 16, 0, 640);

    /**
     * This key and the other pointsX keys each allow 0 to 100. Setting one to 0 stops points from
     * that source without turning the feature off.
     */
    public static final ModConfigSpec.IntValue POINTS_DAILY = BUILDER
            .comment("Arcane Points for a daily challenge.")
            .defineInRange("pointsDailyChallenge", 1, 0, 100);

    public static final ModConfigSpec.IntValue POINTS_WEEKLY = BUILDER
            .comment("Arcane Points for a weekly challenge.")
            .defineInRange("pointsWeeklyChallenge", 5, 0, 100);

    public static final ModConfigSpec.IntValue POINTS_MASTERY = BUILDER
            .comment("Arcane Points for a new mastery rank.")
            .defineInRange("pointsMasteryRank", 2, 0, 100);

    public static final ModConfigSpec.IntValue POINTS_DISCOVERY = BUILDER
            .comment("Arcane Points for a new spell in the atlas.")
            .defineInRange("pointsDiscovery", 1, 0, 100);

    /**
     * With the defaults, 1 point is paid for every second new spell, so 10 new spells earn 5
     * points. The minimum of 1 means every new spell can count.
     */
    public static final ModConfigSpec.IntValue POINTS_DISCOVERY_EVERY = BUILDER
            .comment("pointsDiscovery is given for every this many new spells (2 = every second spell).")
            .defineInRange("pointsDiscoveryEvery", 2, 1, 100);

    public static final ModConfigSpec.IntValue POINTS_REACTION = BUILDER
            .comment("Arcane Points for a new school reaction.")
            .defineInRange("pointsReaction", 2, 0, 100);

    public static final ModConfigSpec.IntValue POINTS_BOSS = BUILDER
            .comment("Arcane Points for a boss.")
            .defineInRange("pointsBoss", 5, 0, 100);

    /**
     * Both sigil chances are probabilities from 0 to 1. 0.02 is a 2% chance per finished weekly
     * challenge, and 0.05 below is 5% per boss kill.
     */
    public static final ModConfigSpec.DoubleValue SIGIL_WEEKLY_CHANCE = BUILDER
            .comment("Chance that a finished weekly challenge also gives a Perk Slot Sigil.")
            .defineInRange("sigilWeeklyChance", 0.02, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue SIGIL_BOSS_CHANCE = BUILDER
            .comment("Chance that a boss kill gives a Perk Slot Sigil.")
            .defineInRange("sigilBossChance", 0.05, 0.0, 1.0);

    /**
     * The keys from scalingRadius to pointsElite all belong to this feature.
     */
    public static final ModConfigSpec.BooleanValue DIFFICULTY = BUILDER
            .comment("Difficulty that follows the players: a monster that spawns takes the power of the players near it",
                    "and gets more health and damage, stronger spells, a chance to be an elite, and better rewards.",
                    "Mobs in the entity tag spell_atlas:no_scaling are left alone.")
            .define("difficultyScaling", true);

    /**
     * The range is 8 to 256 blocks. Only players within this many blocks of the spawning monster
     * count.
     */
    public static final ModConfigSpec.IntValue SCALING_RADIUS = BUILDER
            .comment("Blocks around a spawning monster in which players count.")
            .defineInRange("scalingRadius", 64, 8, 256);

    /**
     * This value applies at the top tier only: 1.0 means health doubles there. Lower tiers are not
     * configured in this class.
     */
    public static final ModConfigSpec.DoubleValue MAX_HEALTH_BONUS = BUILDER
            .comment("Extra health at the top tier (1.0 = +100%).")
            .defineInRange("maxHealthBonus", 1.0, 0.0, 10.0);

    public static final ModConfigSpec.DoubleValue MAX_DAMAGE_BONUS = BUILDER
            .comment("Extra damage at the top tier (0.5 = +50%).")
            .defineInRange("maxDamageBonus", 0.5, 0.0, 10.0);

    public static final ModConfigSpec.DoubleValue ELITE_BASE = BUILDER
            .comment("Chance that a monster is an elite, before tiers.")
            .defineInRange("eliteChance", 0.02, 0.0, 1.0);

    /**
     * By the two comments, a tier 4 monster with the defaults has 0.02 + 4 × 0.015 = 0.08, an 8%
     * chance to be an elite.
     */
    public static final ModConfigSpec.DoubleValue ELITE_PER_TIER = BUILDER
            .comment("Extra elite chance per tier.")
            .defineInRange("eliteChancePerTier", 0.015, 0.0, 1.0);

    public static final ModConfigSpec.BooleanValue BOSS_SCALING = BUILDER
            .comment("Bosses scale too, at half strength (and never become elites).")
            .define("bossScaling", true);

    public static final ModConfigSpec.IntValue POINTS_ELITE = BUILDER
            .comment("Arcane Points for an elite.")
            .defineInRange("pointsElite", 1, 0, 100);

    public static final ModConfigSpec.BooleanValue REMOTE_TABLES = BUILDER
            .comment("Players can open Iron's tables near them from tabs in their inventory.")
            .define("remoteTables", true);

    /**
     * Measured from the player's eyes, from 1 to 16 blocks. The blocks that get a tab are set
     * separately in remoteTableBlocks.
     */
    public static final ModConfigSpec.DoubleValue TABLE_RANGE = BUILDER
            .comment("Blocks from the player's eyes to a table that can be opened from the inventory.")
            .defineInRange("remoteTableRange", 5.0, 1.0, 16.0);

    /**
     * This is a plain list, public so other code can use the same default ids. It becomes an
     * option only through remoteTableBlocks, which takes it as its default. List.of returns an
     * unmodifiable list, so callers cannot add to it.
     */
    public static final List<String> DEFAULT_TABLES = List.of(
            "irons_spellbooks:inscription_table", "irons_spellbooks:scroll_forge", "irons_spellbooks:arcane_anvil",
            "minecraft:crafting_table", "toms_storage:crafting_terminal", "toms_storage:storage_terminal",
            "minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker", "minecraft:smithing_table",
            "minecraft:anvil", "minecraft:chipped_anvil", "minecraft:damaged_anvil", "minecraft:enchanting_table",
            "minecraft:grindstone", "minecraft:stonecutter", "minecraft:loom", "minecraft:cartography_table",
            "minecraft:brewing_stand", "minecraft:ender_chest");

    /**
     * Any string is accepted, so the id of a block whose mod is not installed stays in the list.
     * The spec does not check the rule the comment states, that the block opens a screen.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TABLE_BLOCKS = BUILDER
            .comment("Blocks that get a tab (anything that opens a screen when used with an empty hand; addon tables too).")
            .defineListAllowEmpty("remoteTableBlocks", DEFAULT_TABLES, () -> "", o -> o instanceof String);

    public static final ModConfigSpec.BooleanValue SETS = BUILDER
            .comment("Set bonuses: wearing or holding several items of a guide build's gear gives its bonuses",
                    "(datapack files data/<ns>/spell_atlas_sets/*.json).")
            .define("setBonuses", true);

    public static final ModConfigSpec.BooleanValue LOOT_MAGNET = BUILDER
            .comment("Arcane Magnet (a knowledge perk): the drops of mobs a player kills go straight into their inventory.")
            .define("lootMagnet", true);

    /**
     * At 0 everyone has Arcane Magnet. Otherwise a player needs this many discovered spells, 10 by
     * default and up to 10000.
     */
    public static final ModConfigSpec.IntValue LOOT_MAGNET_UNLOCK = BUILDER
            .comment("Discovered spells a player needs for Arcane Magnet (0 = everyone has it).")
            .defineInRange("lootMagnetUnlock", 10, 0, 10000);

    public static final ModConfigSpec.BooleanValue HUNTER = BUILDER
            .comment("Hunter's knowledge: killing magic mobs of one kind (the bestiary's) makes your spells stronger",
                    "against that kind and its spells weaker against you.")
            .define("hunterKnowledge", true);

    /**
     * These are kill counts for each tier, and entries must be positive. With the defaults, 60
     * kills of one kind have passed 10 and 50, which is tier 2.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> HUNTER_KILLS = BUILDER
            .comment("Kills of one kind of magic mob for each tier.")
            .defineListAllowEmpty("hunterKills",
                    List.of(10, 50, 200), () -> 1, o -> o instanceof Integer i && i > 0);

    /**
     * These counts apply to bosses instead of hunterKills; a boss is picked by the c:bosses tag or
     * by 150+ max health. With the defaults, the first boss kill already reaches tier 1.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> HUNTER_BOSS_KILLS = BUILDER
            .comment("The same for bosses (the c:bosses tag, or 150+ max health).")
            .defineListAllowEmpty("hunterBossKills",
                    List.of(1, 3, 10), () -> 1, o -> o instanceof Integer i && i > 0);

    /**
     * The per-tier bonus is capped at 0.30. At the default 0.05 and tier 2, a player deals 10%
     * more spell damage to that kind and takes 10% less from its spells.
     */
    public static final ModConfigSpec.DoubleValue HUNTER_BONUS = BUILDER
            .comment("Per tier: more spell damage against that kind, less damage from its spells (0.05 = 5%).")
            .defineInRange("hunterBonusPerTier", 0.05, 0.0, 0.30);

    public static final ModConfigSpec.BooleanValue AFFINITY = BUILDER
            .comment("School affinity: casting and killing with a school's spells builds affinity with it. The player picks up to",
                    "three schools in the atlas (Perks tab); they get bonuses scaled by their affinity. Numbers: balance.toml, section affinity.")
            .define("schoolAffinity", true);

    public static final ModConfigSpec.BooleanValue ANOMALIES = BUILDER
            .comment("Anomalies: rifts of a school open in the overworld near a random player and are announced; when a player",
                    "comes near, three waves of the school's mobs and a guardian come out. Closing one rewards everyone who took part.",
                    "Numbers: balance.toml, section anomaly. Admin: /spellatlas anomaly.")
            .define("anomalies", true);

    /**
     * With the defaults the gap is 2, 3 or 4 days, and by the comment it never repeats the
     * previous gap.
     */
    public static final ModConfigSpec.IntValue ANOMALY_MIN_DAYS = BUILDER
            .comment("Game days between two anomalies: a random number from min to max, never the same twice in a row.")
            .defineInRange("anomalyMinDays", 2, 1, 365);

    /**
     * This key has no comment of its own; the anomalyMinDays comment covers both. Each bound is
     * checked only against its own 1 to 365 range.
     */
    public static final ModConfigSpec.IntValue ANOMALY_MAX_DAYS = BUILDER
            .defineInRange("anomalyMaxDays", 4, 1, 365);

    public static final ModConfigSpec.IntValue ANOMALY_MAX_OPEN = BUILDER
            .comment("Anomalies that can be open at once (they wait for a player).")
            .defineInRange("anomalyMaxOpen", 3, 1, 20);

    public static final ModConfigSpec.IntValue ANOMALY_MIN_DISTANCE = BUILDER
            .comment("Blocks from the chosen player to a new anomaly: min and max.")
            .defineInRange("anomalyMinDistance", 50, 8, 10000);

    /**
     * This key shares the min key's comment. With the defaults, a new anomaly is placed 50 to 150
     * blocks from the chosen player.
     */
    public static final ModConfigSpec.IntValue ANOMALY_MAX_DISTANCE = BUILDER
            .defineInRange("anomalyMaxDistance", 150, 8, 10000);

    public static final ModConfigSpec.DoubleValue ANOMALY_ACTIVATE_RANGE = BUILDER
            .comment("Blocks a player must come within for the waves to start.")
            .defineInRange("anomalyActivateRange", 24.0, 4.0, 128.0);

    /**
     * These are relative weights by position, from easy to catastrophe. The defaults sum to 100,
     * so they read as percentages, with 5% for catastrophe. A weight of 0 is allowed and keeps
     * that difficulty from being rolled. A new element starts at 10.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> ANOMALY_WEIGHTS = BUILDER
            .comment("Chances of the difficulties of a natural anomaly: easy, medium, hard, catastrophe.")
            .defineListAllowEmpty("anomalyDifficultyWeights", List.of(40, 35, 20, 5), () -> 10,
                    o -> o instanceof Integer i && i >= 0);

    public static final ModConfigSpec.BooleanValue ANOMALY_READINESS = BUILDER
            .comment("Natural anomalies follow what the chosen player can do: the highest difficulty that may open near a player grows with the number of different spells",
                    "they have cast (anomalyReadinessSpells), and none opens near a player who has cast nothing. Anomalies opened by command ignore this.",
                    "false: any difficulty can open near anyone, as before 1.88.0.")
            .define("anomalyReadiness", true);

    /**
     * The thresholds are positional, in the same order as anomalyDifficultyWeights. A player who
     * has cast 4 different spells passes 1 and 3 but not 6, so medium is the highest difficulty
     * that may open near them.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> ANOMALY_READINESS_SPELLS = BUILDER
            .comment("Different spells a player must have cast to allow natural anomalies of easy, medium, hard and catastrophe difficulty.")
            .defineListAllowEmpty("anomalyReadinessSpells", List.of(1, 3, 6, 11), () -> 1,
                    o -> o instanceof Integer i && i >= 0);

    /**
     * At 0 there is no grace period. Like readiness, this key concerns only natural anomalies.
     */
    public static final ModConfigSpec.IntValue ANOMALY_GRACE_DAYS = BUILDER
            .comment("No natural anomaly opens before this game day (with anomalyReadiness on).")
            .defineInRange("anomalyGraceDays", 2, 0, 365);

    /**
     * The element check requires an '=' with at least one character before it, so "spirit" and
     * "=minecraft:husk" fail. The text after '=' is not checked. A newly added element starts as
     * the example entry from the comment.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ANOMALY_MOBS = BUILDER
            .comment("The mobs of an anomaly of a school, one entry per school: \"<school>=<mob>,<mob>\", for example \"spirit=minecraft:skeleton,minecraft:husk\".",
                    "The school is its full id (\"irons_spellbooks:fire\") or only the part after the colon. An entry replaces the built-in mobs of that school.",
                    "A school without an entry uses the mobs the bestiary saw casting it, then the monsters of the school's own mod, then skeletons and zombies.")
            .defineListAllowEmpty("anomalyMobs", List.of(), () -> "spirit=minecraft:skeleton,minecraft:husk",
                    o -> o instanceof String s && s.indexOf('=') > 0);

    public static final ModConfigSpec.BooleanValue ANOMALY_WAYPOINTS = BUILDER
            .comment("Players with Xaero's Minimap or JourneyMap get new anomalies as waypoints they can add with one click.")
            .define("anomalyWaypoints", true);

    public static final ModConfigSpec.BooleanValue NEMESIS = BUILDER
            .comment("Nemeses: a hostile mob that kills a player may become their named nemesis (balance.toml nemesis.birthChance, 10%) with ranks, strengths and weaknesses,",
                    "waits in its lair, ambushes its victim and may flee and adapt. Numbers: balance.toml, section nemesis.")
            .define("nemesis", true);

    /**
     * This per-player limit runs from 1 to 20. nemesisMax below is the separate server-wide limit.
     */
    public static final ModConfigSpec.IntValue NEMESIS_PER_VICTIM = BUILDER
            .comment("Nemeses one player can have; a new one over the limit replaces the weakest.")
            .defineInRange("nemesisPerVictim", 3, 1, 20);

    public static final ModConfigSpec.IntValue NEMESIS_MAX = BUILDER
            .comment("Nemeses on the server at once.")
            .defineInRange("nemesisMax", 12, 1, 200);

    public static final ModConfigSpec.DoubleValue NEMESIS_LAIR_RANGE = BUILDER
            .comment("A nemesis appears in its lair when a player comes this close (blocks).")
            .defineInRange("nemesisLairRange", 24.0, 4.0, 128.0);

    public static final ModConfigSpec.IntValue NEMESIS_AMBUSH_MIN = BUILDER
            .comment("Game days between a nemesis' ambushes on its victim: min and max.")
            .defineInRange("nemesisAmbushMinDays", 5, 1, 365);

    /**
     * This key shares the min key's comment. With the defaults, ambushes come every 5 to 10 game
     * days.
     */
    public static final ModConfigSpec.IntValue NEMESIS_AMBUSH_MAX = BUILDER
            .defineInRange("nemesisAmbushMaxDays", 10, 1, 365);

    /**
     * At 0, ambushes may happen at any distance from the bed or the world spawn.
     */
    public static final ModConfigSpec.IntValue NEMESIS_AMBUSH_HOME = BUILDER
            .comment("No ambush closer than this to the victim's bed (or the world spawn).")
            .defineInRange("nemesisAmbushHomeDistance", 64, 0, 10000);

    public static final ModConfigSpec.BooleanValue DUELS = BUILDER
            .comment("Mage duels: players challenge each other from the inventory (or /duel <player>). Nobody dies or loses",
                    "items; Elo ratings are kept. Numbers: balance.toml, section duels.")
            .define("duels", true);

    public static final ModConfigSpec.BooleanValue FAMILIAR = BUILDER
            .comment("School familiar: a spirit of the player's main affinity school follows them and strikes what they fight",
                    "(needs school affinity). Players send it away with /familiar off. Numbers: balance.toml, section familiar.")
            .define("familiar", true);

    /**
     * This value also caps the duel window's search range, so raising it widens both.
     */
    public static final ModConfigSpec.IntValue DUEL_MAX_RANGE = BUILDER
            .comment("How far away a player can be challenged (blocks); also the largest search range of the duel window.")
            .defineInRange("duelMaxRange", 128, 8, 512);

    public static final ModConfigSpec.IntValue DUEL_ARENA_RADIUS = BUILDER
            .comment("A duelist who goes this far from the middle point of the duel loses.")
            .defineInRange("duelArenaRadius", 48, 8, 512);

    /**
     * 300 seconds is five minutes, and the minimum of 30 keeps a duel from lasting less than half
     * a minute.
     */
    public static final ModConfigSpec.IntValue DUEL_TIME_LIMIT = BUILDER
            .comment("Seconds after which a duel ends in a draw.")
            .defineInRange("duelTimeLimit", 300, 30, 3600);

    public static final ModConfigSpec.IntValue DUEL_INVITE_SECONDS = BUILDER
            .comment("Seconds an invitation stays open.")
            .defineInRange("duelInviteSeconds", 60, 10, 600);

    public static final ModConfigSpec.BooleanValue STUDY = BUILDER
            .comment("Scroll study: a player can study a scroll of a spell they know, from its card in the atlas.",
                    "The scroll is used up and the spell gains mastery.")
            .define("scrollStudy", true);

    /**
     * Gains are positional by scroll rarity, with five defaults. Zero is allowed, and a new
     * element starts at 1. With the defaults, one studied epic scroll gives 50 mastery casts.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> STUDY_GAINS = BUILDER
            .comment("Mastery casts one studied scroll gives, by the scroll's rarity: common, uncommon, rare, epic, legendary.")
            .defineListAllowEmpty("studyCasts", List.of(5, 10, 25, 50, 100), () -> 1,
                    o -> o instanceof Integer i && i >= 0);

    /**
     * With the defaults, two legendary scrolls (2 × 100) reach the 200 daily cap. At 0, study
     * gives no mastery casts.
     */
    public static final ModConfigSpec.IntValue STUDY_CAP = BUILDER
            .comment("Mastery casts one player can gain from study per day.")
            .defineInRange("studyDailyCap", 200, 0, 1_000_000);

    /**
     * SPEC is built after every entry above because static fields initialise in textual order. An
     * entry declared below this line would not be part of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * The private constructor stops instances from being created; the class only holds static
     * handles.
     */
    private AtlasConfig() {}
}
