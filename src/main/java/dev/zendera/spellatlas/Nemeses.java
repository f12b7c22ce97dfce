/*
 * Keeps the server's saved roster of named, recurring enemies and drives their whole life from
 * game events. When an eligible hostile mob kills a player, the nemesis behind it is promoted, or
 * by a chance roll the mob becomes a new one. Incoming damage applies its traits, scars and title
 * bonuses and reveals traits to the players involved. Low health may let it escape with more
 * points and a scar, while a kill by a player rewards every fighter nearby and moves it into a
 * ten-entry hall of the fallen. The server tick draws particles, regenerates living bodies, spawns
 * absent ones when a player nears their lair and runs day-based ambushes. Changes to saved fields
 * call setDirty, and most paths end with sync, which sends clients a view where unrevealed traits
 * appear as "?".
 */
package dev.zendera.spellatlas;

import dev.zendera.spellatlas.api.NemesisEvent;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Named, recurring enemies — the Nemesis system.
 *
 * <p>A mob that kills a player may become a nemesis: it gains rank and traits with further kills and
 * escapes, waits in a lair, and ambushes its target. Defeating it rewards everyone who fought it, its
 * victims double.
 *
 * <p>Server-authoritative; the list is synced to clients.
 */
public final class Nemeses extends SavedData {

    /**
     * Persistent-data key on a nemesis body that holds its id; of() reads the id back, and onJoin
     * uses the key's presence to vet entities loaded from disk.
     */
    public static final String TAG = "spell_atlas_nemesis";
    /**
     * Persistent-data key on minions that holds their master's id, so a minion's kill or death is
     * routed to that master and the minion is never looked up as a nemesis itself.
     */
    public static final String MINION = "spell_atlas_nemesis_minion";
    /**
     * File name of the saved data, kept in the overworld's data storage by get().
     */
    private static final String NAME = "spell_atlas_nemeses";

    /** Rank bands; the colour is used both as text colour and as particle colour. */
    public enum Rank {
        /**
         * Declaration order matters: ordinal() feeds the Fallen record, the client view, the
         * scroll rarity and the dust size, so reordering changes saved and displayed ranks.
         */
        SCOUT, VETERAN, CHAMPION, WARLORD;

        /**
         * Lower-case constant name, e.g. "warlord", used in translation keys and in balance
         * lookups.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public MutableComponent display() {
            return Component.translatable("spell_atlas.nemesis.rank." + key()).withStyle(colour());
        }

        public ChatFormatting colour() {
            return switch (this) {
                case SCOUT -> ChatFormatting.GRAY;
                case VETERAN -> ChatFormatting.YELLOW;
                case CHAMPION -> ChatFormatting.GOLD;
                case WARLORD -> ChatFormatting.RED;
            };
        }

        /**
         * Reads a per-rank balance value; for example d("health") on CHAMPION reads
         * nemesis.health_champion.
         */
        double d(String what) {
            return Balance.d("nemesis." + what + "_" + key());
        }

        /**
         * Integer counterpart of d(), used for trait, weakness and minion quotas.
         */
        int i(String what) {
            return Balance.i("nemesis." + what + "_" + key());
        }

        /**
         * Thresholds are tested from the top down, so the highest band reached wins; with, say,
         * veteran at 3 and champion at 6, a nemesis with 4 points is VETERAN. Anything below the
         * veteran threshold, negatives included, is SCOUT.
         */
        static Rank of(int points) {
            if (points >= Balance.i("nemesis.rankPoints_warlord")) return WARLORD;
            if (points >= Balance.i("nemesis.rankPoints_champion")) return CHAMPION;
            if (points >= Balance.i("nemesis.rankPoints_veteran")) return VETERAN;
            return SCOUT;
        }
    }

    /** One named enemy. Server-owned; only the view leaves the server. */
    public static final class Nemesis {
        /**
         * Taken from the saved counter, written into entity persistent data under TAG and found
         * again through byId.
         */
        int id;
        /**
         * Entity type registry id; materialise re-creates the body from it through
         * EntityType.byString.
         */
        String type = "";
        String first = "";
        /**
         * Translation key set once at birth by epithet().
         */
        String epithet = "";
        /**
         * School id string; it drives the resist and immune traits, weakness choice, rift matching
         * and the school of reward scrolls and affinity.
         */
        String school = "";
        /**
         * Dimension of the lair; levelOf falls back to the overworld when this cannot be resolved.
         */
        String dim = Level.OVERWORLD.location().toString();
        /**
         * Rank points; the rank is derived from them on every call rather than stored.
         */
        int points;
        /**
         * Challenges.day() at birth; weakest() uses it to break ties on points.
         */
        int created;
        /**
         * Day from which the 200-tick ambush check may spawn it near its target.
         */
        int nextAmbush;
        int escapes;
        /**
         * Trait ids; school-bound ones are stored as resist:<school> or immune:<school>, the rest
         * as plain names.
         */
        final List<String> strengths = new ArrayList<>();
        /**
         * At most one weak:<school> entry plus plain weaknesses such as slow or glass.
         */
        final List<String> weaknesses = new ArrayList<>();
        /**
         * Damage keys learned in escapes, either a school id or "armor"; a school scar multiplies
         * that school's damage by scarMult, and each "armor" scar adds armour in dress.
         */
        final List<String> scars = new ArrayList<>();
        /**
         * Traits revealed to players; view() masks every other trait as "?".
         */
        final Set<String> known = new HashSet<>();
        /**
         * Players it has killed, UUID to name in insertion order; they get reveal messages and
         * double rewards on defeat.
         */
        final Map<UUID, String> victims = new LinkedHashMap<>();
        /**
         * The player it hunts; used for ambushes, the per-victim cap and rumours, and null if a
         * saved entry had none.
         */
        UUID target;
        /**
         * UUID of its current living body, or null while it lurks; used to find the body and to
         * reject stale copies loaded from disk.
         */
        UUID entity;
        /**
         * Kill site where it waits; it is spawned there when a survival player comes within lair
         * range.
         */
        BlockPos lair = BlockPos.ZERO;

        // Transient fight state — never saved.
        final transient Map<String, Double> damage = new HashMap<>();
        /**
         * Players who hit it during this appearance; they share rewards and trait reveals.
         */
        final transient Set<UUID> fighters = new HashSet<>();
        /**
         * Server tick before which blink cannot fire again.
         */
        transient long blinkReady;

        /**
         * Computed on each call, so changing the balance thresholds re-ranks existing nemeses at
         * once.
         */
        public Rank rank() {
            return Rank.of(points);
        }

        /**
         * Literal first name followed by the translated epithet.
         */
        public MutableComponent name() {
            return Component.literal(first).append(" ").append(Component.translatable(epithet));
        }

        /**
         * Matches exact ids only, so school-bound traits need the full id, e.g. "resist:" +
         * school.
         */
        boolean has(String trait) {
            return strengths.contains(trait) || weaknesses.contains(trait);
        }
    }

    /** A slain nemesis, kept for the hall of the fallen. */
    record Fallen(String first, String epithet, int rank, String slayer, int day) {}

    /**
     * Living roster in birth order; retire and defeat are the only removals.
     */
    private final List<Nemesis> list = new ArrayList<>();
    /**
     * Hall of the fallen, newest first, trimmed to ten entries by defeat.
     */
    private final List<Fallen> fallen = new ArrayList<>();
    /**
     * Last id handed out; saved so ids keep rising across restarts.
     */
    private int counter;

    /**
     * Loads or creates the single instance from the overworld's data storage, so every dimension
     * shares one roster.
     */
    public static Nemeses get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Nemeses::new, Nemeses::load, null), NAME);
    }

    /**
     * Config switch; the event handlers return early when it is off, and the flag also travels to
     * clients in the view.
     */
    public static boolean on() {
        return AtlasConfig.NEMESIS.get();
    }

    // ---------------------------------------------------------- persistence

    private static List<String> strings(CompoundTag tag, String key) {
        // Reads a list of string tags; a missing key yields an empty list.
        List<String> out = new ArrayList<>();
        for (Tag t : tag.getList(key, Tag.TAG_STRING)) out.add(t.getAsString());
        return out;
    }

    /**
     * Writes each string as a StringTag in iteration order.
     */
    private static ListTag strings(Collection<String> values) {
        ListTag list = new ListTag();
        values.forEach(v -> list.add(StringTag.valueOf(v)));
        return list;
    }

    /**
     * Rebuilds the state written by save(); keys absent from the tag read as zero or empty text,
     * and the transient fight state starts empty.
     */
    private static Nemeses load(CompoundTag tag, HolderLookup.Provider registries) {
        Nemeses n = new Nemeses();
        n.counter = tag.getInt("counter");
        for (Tag t : tag.getList("nemeses", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Nemesis x = new Nemesis();
            x.id = c.getInt("id");
            x.type = c.getString("type");
            x.first = c.getString("first");
            x.epithet = c.getString("epithet");
            x.school = c.getString("school");
            x.dim = c.getString("dim");
            x.points = c.getInt("points");
            x.created = c.getInt("created");
            x.nextAmbush = c.getInt("next_ambush");
            x.escapes = c.getInt("escapes");
            x.strengths.addAll(strings(c, "strengths"));
            x.weaknesses.addAll(strings(c, "weaknesses"));
            x.scars.addAll(strings(c, "scars"));
            x.known.addAll(strings(c, "known"));
            CompoundTag victims = c.getCompound("victims");
            // Keys are UUID strings written by save() and are parsed back with UUID.fromString.
            for (String k : victims.getAllKeys()) x.victims.put(UUID.fromString(k), victims.getString(k));
            // target and entity are written only when non-null, so their absence restores null.
            if (c.hasUUID("target")) x.target = c.getUUID("target");
            if (c.hasUUID("entity")) x.entity = c.getUUID("entity");
            // Unpacks the long produced by BlockPos.asLong in save().
            x.lair = BlockPos.of(c.getLong("lair"));
            n.list.add(x);
        }
        for (Tag t : tag.getList("fallen", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            n.fallen.add(new Fallen(c.getString("first"), c.getString("epithet"), c.getInt("rank"), c.getString("slayer"),
                    c.getInt("day")));
        }
        return n;
    }

    /**
     * Writes every persisted field and the hall; damage, fighters and blinkReady are transient, so
     * a restart resets any fight in progress.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("counter", counter);
        ListTag all = new ListTag();
        for (Nemesis x : list) {
            CompoundTag c = new CompoundTag();
            c.putInt("id", x.id);
            c.putString("type", x.type);
            c.putString("first", x.first);
            c.putString("epithet", x.epithet);
            c.putString("school", x.school);
            c.putString("dim", x.dim);
            c.putInt("points", x.points);
            c.putInt("created", x.created);
            c.putInt("next_ambush", x.nextAmbush);
            c.putInt("escapes", x.escapes);
            c.put("strengths", strings(x.strengths));
            c.put("weaknesses", strings(x.weaknesses));
            c.put("scars", strings(x.scars));
            c.put("known", strings(x.known));
            CompoundTag victims = new CompoundTag();
            x.victims.forEach((u, name) -> victims.putString(u.toString(), name));
            c.put("victims", victims);
            if (x.target != null) c.putUUID("target", x.target);
            if (x.entity != null) c.putUUID("entity", x.entity);
            c.putLong("lair", x.lair.asLong());
            all.add(c);
        }
        tag.put("nemeses", all);
        ListTag hall = new ListTag();
        for (Fallen f : fallen) {
            CompoundTag c = new CompoundTag();
            c.putString("first", f.first());
            c.putString("epithet", f.epithet());
            c.putInt("rank", f.rank());
            c.putString("slayer", f.slayer());
            c.putInt("day", f.day());
            hall.add(c);
        }
        tag.put("fallen", hall);
        return tag;
    }

    /**
     * Linear scan of the roster; a retired or defeated id gives null.
     */
    Nemesis byId(int id) {
        for (Nemesis x : list) if (x.id == id) return x;
        return null;
    }

    /** The nemesis behind an entity, if it is one. */
    static Nemesis of(MinecraftServer server, Entity e) {
        // Reads the id under TAG and looks it up, so an entity that still carries the tag after
        // its nemesis was removed gives null.
        return e == null || !e.getPersistentData().contains(TAG) ? null
                : get(server).byId(e.getPersistentData().getInt(TAG));
    }

    // --------------------------------------------------------------- naming

    private static final String[] START = {"Gr", "Mor", "Ul", "Zar", "Th", "V", "R", "Sk", "N", "Dr", "K", "B", "Az", "Gh", "Og", "Kr", "Sh", "Vr"};
    private static final String[] MIDDLE = {"a", "o", "u", "e", "i", "au", "ur", "ra", "ag", "ol"};
    private static final String[] END = {"kh", "g", "th", "z", "r", "ll", "sk", "nd", "rok", "mash", "gul", "dak", "vor", "zug"};

    /**
     * Concatenates one random start, middle and end syllable, e.g. "Gr" + "a" + "kh" gives
     * "Grakh", and cuts anything longer than 9 characters.
     */
    private static String firstName(RandomSource r) {
        String s = START[r.nextInt(START.length)] + MIDDLE[r.nextInt(MIDDLE.length)] + END[r.nextInt(END.length)];
        return s.length() > 9 ? s.substring(0, 9) : s;
    }

    /** Epithets are translation keys, chosen by cause of death at birth and never after. */
    private static String epithet(DamageSource source, RandomSource r) {
        String cause;
        // Spell damage is tested first, so a spell carried by a projectile takes its school's
        // epithet rather than "arrow".
        if (source instanceof SpellDamageSource s && s.spell() != null && s.spell().getSchoolType() != null) {
            String path = s.spell().getSchoolType().getId().getPath();
            cause = List.of("fire", "ice", "lightning", "holy", "blood", "evocation", "nature", "ender", "eldritch")
                    .contains(path) ? path : "magic";
        } else if (source.getDirectEntity() instanceof Projectile) {
            cause = "arrow";
        } else if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            cause = "blast";
        } else {
            cause = "melee";
        }
        return "spell_atlas.nemesis.epithet." + cause + "." + (1 + r.nextInt(2));
    }

    /**
     * Chooses uniformly among registered schools that have at least one AtlasSpells spell,
     * excluding the id in not; if none qualify it returns irons_spellbooks:fire, even if that is
     * the excluded one.
     */
    private static String randomSchool(RandomSource r, String not) {
        List<String> ids = new ArrayList<>();
        SchoolRegistry.REGISTRY.forEach(s -> {
            if (!AtlasSpells.forSchool(s).isEmpty() && !s.getId().toString().equals(not)) ids.add(s.getId().toString());
        });
        return ids.isEmpty() ? "irons_spellbooks:fire" : ids.get(r.nextInt(ids.size()));
    }

    /** A school that beats {@code own}, so weaknesses point somewhere real. */
    private static String weakSchool(String own, RandomSource r) {
        // Candidates come from SchoolRelations' list of schools strong against own; own itself,
        // ids that do not parse and unregistered schools are dropped, and an empty result falls
        // back to another random school with spells.
        List<String> opposed = SchoolRelations.strongAgainst(SchoolRelations.relations(), own);
        // tryParse is checked first because ResourceLocation.parse throws on an invalid id.
        opposed.removeIf(s -> s.equals(own) || ResourceLocation.tryParse(s) == null
                || !SchoolRegistry.REGISTRY.containsKey(ResourceLocation.parse(s)));
        return opposed.isEmpty() ? randomSchool(r, own) : opposed.get(r.nextInt(opposed.size()));
    }

    // --------------------------------------------------------------- traits

    private static final List<String> STRENGTHS = List.of("resist", "regen", "swift", "brute", "armored", "summoner", "blink", "vampiric", "reflect");
    /**
     * "weak" is expanded to weak:<school> in growTraits; the other weaknesses are stored
     * unchanged, as are all strengths except "resist".
     */
    private static final List<String> WEAKNESSES = List.of("weak", "fragile", "slow", "glass");

    /** Fill strengths and weaknesses up to the rank's quotas, avoiding clashing traits. */
    private static void growTraits(Nemesis x, RandomSource r) {
        Rank rank = x.rank();
        // Each loop draws at random and may reject duplicates or clashes, so the guard stops it
        // after 40 draws; a quota that cannot be filled, such as more than the nine distinct
        // strengths, ends there instead of spinning.
        int guard = 0;
        while (x.strengths.size() < rank.i("strengths") && guard++ < 40) {
            String t = STRENGTHS.get(r.nextInt(STRENGTHS.size()));
            // Resistance is bound to the nemesis's own school, and it is not added again once it
            // has been turned into immunity.
            String id = t.equals("resist") ? "resist:" + x.school : t;
            if (!x.strengths.contains(id) && !(t.equals("resist") && x.strengths.contains("immune:" + x.school))) x.strengths.add(id);
        }
        // From champion up, resistance to its own school becomes immunity.
        if (rank.ordinal() >= Rank.CHAMPION.ordinal() && x.strengths.remove("resist:" + x.school)) {
            x.strengths.add("immune:" + x.school);
            // The immunity is a new trait id, so the old known entry is dropped and players must
            // discover the immunity again.
            x.known.remove("resist:" + x.school);
        }
        guard = 0;
        while (x.weaknesses.size() < rank.i("weaknesses") && guard++ < 40) {
            String t = WEAKNESSES.get(r.nextInt(WEAKNESSES.size()));
            // The school comes from weakSchool, so the weakness names a school that beats the
            // nemesis's own.
            String id = t.equals("weak") ? "weak:" + weakSchool(x.school, r) : t;
            // slow alongside swift and fragile alongside armored are rejected; a trait picked
            // earlier stays and the newcomer is skipped.
            boolean clash = (id.equals("slow") && x.strengths.contains("swift"))
                    || (id.equals("fragile") && x.strengths.contains("armored"));
            // At most one weak:<school> is kept; a second is refused even when it names a
            // different school.
            if (!x.weaknesses.contains(id) && !clash
                    && x.weaknesses.stream().noneMatch(w -> w.startsWith("weak:") && id.startsWith("weak:")))
                x.weaknesses.add(id);
        }
        // Drop surplus weaknesses if the quota shrank.
        while (x.weaknesses.size() > Math.max(0, rank.i("weaknesses"))) x.weaknesses.remove(x.weaknesses.size() - 1);
    }

    /**
     * Replaces the modifier with id spell_atlas:nemesis/<path>, so dressing again does not stack;
     * an amount of 0 only removes it, and a mob without the attribute is skipped.
     */
    private static void setModifier(LivingEntity e, Holder<Attribute> attribute,
            String path, double amount, AttributeModifier.Operation op) {
        AttributeInstance a = e.getAttribute(attribute);
        if (a == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spell_atlas", "nemesis/" + path);
        // Removing first leaves exactly one modifier per path when dress runs again after a
        // rank-up.
        a.removeModifier(id);
        if (amount != 0) a.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    /** Render a stat block onto a living nemesis. */
    static void dress(Mob mob, Nemesis x) {
        Rank rank = x.rank();
        // Rank health and damage are multipliers and ADD_MULTIPLIED_TOTAL scales by 1 + amount,
        // hence the minus 1: a rank health of 2.0 on a glass nemesis gives 1.5, so a modifier of
        // 0.5 and 1.5 times the mob's health.
        double health = rank.d("health") * (x.has("glass") ? 0.75 : 1.0);
        double damage = rank.d("damage") * (x.has("brute") ? 1.5 : 1.0);
        setModifier(mob, Attributes.MAX_HEALTH, "health", health - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.ATTACK_DAMAGE, "damage", damage - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Swift adds 30% of base speed and slow takes 20%; swift is tested first, though
        // growTraits does not pair slow with a swift already present.
        setModifier(mob, Attributes.MOVEMENT_SPEED, "speed", x.has("swift") ? 0.3 : x.has("slow") ? -0.2 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Each "armor" scar adds 4 armour on top of 8 for armored, so an armored nemesis with two
        // such scars gets 16.
        long armourScars = x.scars.stream().filter(s -> s.equals("armor")).count();
        setModifier(mob, Attributes.ARMOR, "armor", (x.has("armored") ? 8 : 0) + armourScars * 4L,
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(mob, Attributes.KNOCKBACK_RESISTANCE, "knockback", x.has("armored") ? 0.5 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Heals to the new maximum so a fresh spawn or a rank-up starts at full health.
        mob.setHealth(mob.getMaxHealth());
        mob.setCustomName(Component.literal("✠ ").append(x.name()).append(" ✠").withStyle(rank.colour()));
        mob.setCustomNameVisible(true);
        // Marks the mob persistent so it does not despawn when players move away.
        mob.setPersistenceRequired();
        // The tag and the entity UUID are set together, so of() and the stale-copy check in onJoin
        // agree on this body.
        mob.getPersistentData().putInt(TAG, x.id);
        x.entity = mob.getUUID();
    }

    /** The level a lair sits in; the overworld if that dimension is unknown. */
    private static ServerLevel levelOf(MinecraftServer server, String dim) {
        // An unparseable or unknown dimension id resolves to the overworld, so callers get a level
        // to work with.
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        ServerLevel level = rl == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
        return level == null ? server.overworld() : level;
    }

    /** The live entity behind a nemesis, wherever its world is loaded. */
    static Mob live(MinecraftServer server, Nemesis x) {
        // Every level is searched because the body may stand outside the lair's dimension, for
        // example after an ambush in the player's level; a dead or non-Mob entity with that UUID
        // counts as absent.
        if (x.entity == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(x.entity);
            if (e instanceof Mob m && m.isAlive()) return m;
        }
        return null;
    }

    /** The heightmap top, or in a ceilinged dimension the first floor at or below {@code at}. */
    private static BlockPos ground(ServerLevel level, BlockPos at) {
        // Open-sky dimensions use the heightmap top, ignoring leaves; under a ceiling the loop
        // below scans down instead, and at is returned unchanged if no floor is found.
        if (!level.dimensionType().hasCeiling()) return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
        // Scans from at, clamped below the build limit, for a non-blocking block over a blocking
        // one; e.g. from y 80 with air down to y 70 and solid ground at y 69 it returns y 70.
        for (int y = Math.min(at.getY(), level.getMaxBuildHeight() - 1); y > level.getMinBuildHeight(); y--) {
            BlockPos p = new BlockPos(at.getX(), y, at.getZ());
            if (!level.getBlockState(p).blocksMotion() && level.getBlockState(p.below()).blocksMotion()) return p;
        }
        return at;
    }

    /** Bring the nemesis and its retinue into the world at {@code at}. */
    private Mob materialise(ServerLevel level, Nemesis x, BlockPos at, ServerPlayer target) {
        // Only one body exists at a time: a live one is discarded before the new spawn.
        Mob old = live(level.getServer(), x);
        if (old != null) old.discard();
        // An unknown type id, or a type that does not create a Mob, gives null, so callers skip
        // their messages and the ambush reschedule.
        EntityType<?> type = EntityType.byString(x.type).orElse(null);
        Entity e = type == null ? null : type.create(level);
        if (!(e instanceof Mob mob)) {
            if (e != null) e.discard();
            return null;
        }
        // Spawns stand on the highest motion-blocking block (ignoring leaves), or under a ceiling on
        // the first floor at or below the spot, centred on the block.
        BlockPos pos = ground(level, at);
        // Centred on the block with a random yaw.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0);
        mob.setData(SpellAtlas.SCALE, Difficulty.Scale.NONE); // the stat block replaces scaling
        // The mob's own spawn setup runs first and dress after it, so the rank modifiers and the
        // full heal come last.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        dress(mob, x);
        // Added with passengers so any rider attached during spawn setup enters the world as well.
        level.addFreshEntityWithPassengers(mob);
        if (target != null) mob.setTarget(target);

        // Minion count is the rank quota plus 2 for summoner; minions share the master's type and
        // stand within 3 blocks on each horizontal axis, since nextInt(7) - 3 gives -3 to 3.
        int minions = x.rank().i("minions") + (x.has("summoner") ? 2 : 0);
        for (int i = 0; i < minions; i++) {
            Entity m = type.create(level);
            if (!(m instanceof Mob minion)) continue;
            BlockPos mp = ground(level,
                    pos.offset(level.getRandom().nextInt(7) - 3, 0, level.getRandom().nextInt(7) - 3));
            minion.moveTo(mp.getX() + 0.5, mp.getY(), mp.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0);
            minion.setData(SpellAtlas.SCALE, Difficulty.Scale.NONE);
            minion.finalizeSpawn(level, level.getCurrentDifficultyAt(mp), MobSpawnType.EVENT, null);
            minion.getPersistentData().putInt(MINION, x.id); // tagged as a minion, never a nemesis itself
            // Minions are not dressed, so they carry no rank modifiers, only their master's first
            // name.
            minion.setCustomName(Component.translatable("spell_atlas.nemesis.minion", Component.literal(x.first))
                    .withStyle(ChatFormatting.GRAY));
            level.addFreshEntityWithPassengers(minion);
            if (target != null) minion.setTarget(target);
        }
        level.sendParticles(ParticleTypes.SOUL, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 40, 1, 1, 1, 0.05);
        level.playSound(null, pos, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 1f, 0.7f);
        // A new body starts a new fight, so damage and fighters from an earlier appearance count
        // toward neither rewards nor scars.
        x.fighters.clear();
        x.damage.clear();
        setDirty();
        return mob;
    }

    // ----------------------------------------------------- birth and promotion

    /** The entity an attack traces back to: projectile owner, or the thing itself. */
    private static Entity killer(DamageSource source) {
        // For a projectile this returns its owner, which may be null, rather than the projectile
        // itself.
        Entity e = source.getEntity();
        return e instanceof Projectile p ? p.getOwner() : e;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only deaths of players in survival or adventure mode count.
        if (!(event.getEntity() instanceof ServerPlayer victim) || !on()) return;
        if (victim.isCreative() || victim.isSpectator()) return;
        Entity k = killer(event.getSource());
        MinecraftServer server = victim.server;
        Nemeses data = get(server);

        // A minion's kill feeds its master's ledger.
        if (k != null && k.getPersistentData().contains(MINION)) {
            // A minion's kill can only promote its master and never births a new nemesis; if the
            // master is gone the kill is ignored.
            Nemesis master = data.byId(k.getPersistentData().getInt(MINION));
            if (master != null) data.promote(server, master, victim);
            return;
        }
        // The killer must be a living hostile mob; bosses, rift mobs, spell summons and owned pets
        // are excluded below.
        if (!(k instanceof Mob mob) || !mob.isAlive() || !(mob instanceof Enemy)) return;
        if (HunterEvents.isBoss(mob.getType()) || Anomalies.riftLevel(mob) != null) return;
        if (mob instanceof IMagicSummon) return;
        if (mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null) return;

        Nemesis existing = of(server, mob);
        if (existing != null) {
            data.promote(server, existing, victim);
            return;
        }
        // Birth is a chance roll: with birthChance 0.25, rolls below 0.25 proceed, about one kill
        // in four.
        if (mob.getRandom().nextDouble() >= Balance.d("nemesis.birthChance")) return;
        data.birth(server, mob, victim, event.getSource());
    }

    /**
     * Both caps are enforced before the new entry is added, each by retiring the weakest affected
     * nemesis.
     */
    private void birth(MinecraftServer server, Mob mob, ServerPlayer victim, DamageSource source) {
        RandomSource r = mob.getRandom();
        List<Nemesis> theirs = list.stream().filter(n -> victim.getUUID().equals(n.target)).toList();
        // retire removes from list, so the global check that follows sees the reduced size.
        if (theirs.size() >= AtlasConfig.NEMESIS_PER_VICTIM.get()) retire(server, weakest(theirs));
        if (list.size() >= AtlasConfig.NEMESIS_MAX.get()) retire(server, weakest(list));

        Nemesis x = new Nemesis();
        // Pre-increment, so the first id in a fresh save is 1.
        x.id = ++counter;
        x.type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        x.first = firstName(r);
        x.epithet = epithet(source, r);
        // The school is the main one among spells the bestiary recorded for this mob type,
        // otherwise a random school that has spells.
        String main = SchoolRelations.mainSchool(Bestiary.get(server).spellsOf(HunterEvents.typeId(mob)));
        x.school = main.isEmpty() ? randomSchool(r, "") : main;
        x.dim = mob.level().dimension().location().toString();
        x.lair = mob.blockPosition();
        x.created = Challenges.day();
        // The first ambush falls ambushGap days after birth.
        x.nextAmbush = x.created + ambushGap(r);
        x.target = victim.getUUID();
        x.victims.put(victim.getUUID(), victim.getGameProfile().getName());
        // Fills traits to the starting rank's quotas before the body is dressed.
        growTraits(x, r);

        list.add(x);
        // The killer itself becomes the body in place and is dressed immediately.
        dress(mob, x);
        mob.setTarget(null); // stop chasing for now
        setDirty();
        // Only the victim receives the lair waypoint.
        sendLair(victim, x);
        announce(server, Component.translatable("spell_atlas.nemesis.born",
                x.name().withStyle(x.rank().colour()), mob.getType().getDescription(), victim.getDisplayName())
                .withStyle(ChatFormatting.DARK_RED));
        post(victim, x, NemesisEvent.Kind.BORN);
        sync(server);
    }

    /**
     * Each kill adds killPoints, records new victims once and tops traits up to the current rank's
     * quotas; the live body is re-dressed only when the rank changes.
     */
    private void promote(MinecraftServer server, Nemesis x, ServerPlayer victim) {
        Rank before = x.rank();
        x.points += Balance.i("nemesis.killPoints");
        // putIfAbsent keeps the name recorded at the first kill.
        x.victims.putIfAbsent(victim.getUUID(), victim.getGameProfile().getName());
        growTraits(x, victim.getRandom());
        Mob mob = live(server, x);
        if (mob != null && x.rank() != before) dress(mob, x);
        setDirty();
        if (x.rank() != before) {
            announce(server, Component.translatable("spell_atlas.nemesis.ranked", x.name().withStyle(x.rank().colour()),
                    x.rank().display()).withStyle(ChatFormatting.DARK_RED));
            post(victim, x, NemesisEvent.Kind.RANKED_UP);
        } else {
            // Without a rank change only the victim hears about it.
            victim.sendSystemMessage(Component.translatable("spell_atlas.nemesis.again", x.name())
                    .withStyle(ChatFormatting.DARK_RED));
        }
        sync(server);
    }

    private static Nemesis weakest(List<Nemesis> among) {
        // Lowest points first, ties going to the earliest created day; between two nemeses with 3
        // points born on days 5 and 2, the day-2 one is picked.
        return among.stream().min((a, b) -> a.points != b.points ? Integer.compare(a.points, b.points)
                : Integer.compare(a.created, b.created)).orElse(among.get(0));
    }

    /**
     * Removes the nemesis and its body without rewards or a hall entry and tells the target if
     * online; sync is left to the caller.
     */
    private void retire(MinecraftServer server, Nemesis x) {
        Mob mob = live(server, x);
        if (mob != null) mob.discard();
        list.remove(x);
        setDirty();
        ServerPlayer target = x.target == null ? null : server.getPlayerList().getPlayer(x.target);
        if (target != null) target.sendSystemMessage(Component.translatable("spell_atlas.nemesis.retired", x.name())
                .withStyle(ChatFormatting.GRAY));
    }

    private static int ambushGap(RandomSource r) {
        // Uniform over min to max inclusive, with max raised to min if lower: min 3 and max 5 give
        // 3, 4 or 5 days.
        int min = AtlasConfig.NEMESIS_AMBUSH_MIN.get();
        int max = Math.max(min, AtlasConfig.NEMESIS_AMBUSH_MAX.get());
        return min + r.nextInt(max - min + 1);
    }

    private static void announce(MinecraftServer server, Component message) {
        // Goes to every online player regardless of dimension.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(message);
    }

    private static void post(ServerPlayer player, Nemesis x, NemesisEvent.Kind kind) {
        // Posts a NemesisEvent on the NeoForge bus; from escape() the player is null when the
        // target is offline.
        NeoForge.EVENT_BUS.post(new NemesisEvent(player, x.id, x.name(), x.rank().ordinal(), kind));
    }

    // --------------------------------------------------- traits made visible

    /** The player behind a hit — unwrapping projectiles and summons — or null. */
    private static ServerPlayer playerBehind(Entity e) {
        // Projectiles are unwrapped before summons, so a projectile owned by a spell summon
        // resolves to its summoner.
        if (e instanceof Projectile p) e = p.getOwner();
        if (e instanceof IMagicSummon s) e = s.getSummoner();
        return e instanceof ServerPlayer p ? p : null;
    }

    /** A trait revealed to everyone entangled in the fight — once, ever, and synced. */
    private void reveal(MinecraftServer server, Nemesis x, String trait, ServerPlayer by) {
        // Set.add returns false for a known trait, so each trait is announced once.
        if (!x.known.add(trait)) return;
        setDirty();
        Component what = traitName(trait);
        boolean weakness = x.weaknesses.contains(trait);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Recipients are the player who triggered it, anyone who hit the nemesis this
            // appearance and its victims; everyone else is skipped.
            if (p != by && !x.fighters.contains(p.getUUID()) && !x.victims.containsKey(p.getUUID())) continue;
            p.sendSystemMessage(Component.translatable(
                    weakness ? "spell_atlas.nemesis.found_weakness" : "spell_atlas.nemesis.found_strength",
                    x.name(), what).withStyle(weakness ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        sync(server);
    }

    /** A readable name for any trait id, substituting school names into school traits. */
    public static MutableComponent traitName(String trait) {
        // Only the first colon splits, so weak:irons_spellbooks:fire gives the key
        // spell_atlas.nemesis.trait.weak with the school id irons_spellbooks:fire, shown by
        // display name or as raw text if unregistered.
        int colon = trait.indexOf(':');
        // colon > 0 treats an id that starts with a colon as a plain trait.
        if (colon > 0) {
            ResourceLocation rl = ResourceLocation.tryParse(trait.substring(colon + 1));
            SchoolType s = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
            Component school = s == null ? Component.literal(trait.substring(colon + 1)) : s.getDisplayName();
            return Component.translatable("spell_atlas.nemesis.trait." + trait.substring(0, colon), school);
        }
        return Component.translatable("spell_atlas.nemesis.trait." + trait);
    }

    /** Resistances, weaknesses and scars — on what it takes, and on what it gives. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Runs before damage is applied: the title bonus scales the amount first, then the trait
        // multiplier.
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || !on()) return;
        MinecraftServer server = target.getServer();

        // Vampiric nemeses heal from what they draw.
        Nemesis attackerNemesis = of(server, event.getSource().getEntity());
        // Heals by a fraction of the amount this attacking nemesis deals, before any change to it
        // below.
        if (attackerNemesis != null && attackerNemesis.has("vampiric")
                && event.getSource().getEntity() instanceof LivingEntity a) {
            a.heal(event.getAmount() * (float) Balance.d("nemesis.vampiric"));
        }

        // A worn nemesis title adds damage against nemeses and elites.
        ServerPlayer player = playerBehind(event.getSource().getEntity());
        // Applies against nemeses and elite-scaled mobs; the text after "nemesis:" (8 characters)
        // selects titles.nemesisDamage_<suffix>.
        if (player != null && (of(server, target) != null || Difficulty.scale(target).elite())) {
            String title = TitleBonuses.worn(player.getData(SpellAtlas.DISCOVERED));
            if (title.startsWith("nemesis:")) {
                event.setAmount(event.getAmount() * (float)
                        (1 + Balance.d("titles.nemesisDamage_" + title.substring(8))));
            }
        }

        Nemesis x = of(server, target);
        if (x == null) return;
        Nemeses data = get(server);
        // Only spell damage carries a school; any other hit gets an empty school and falls to the
        // non-spell branch.
        String school = event.getSource() instanceof SpellDamageSource s
                && s.spell() != null && s.spell().getSchoolType() != null
                ? s.spell().getSchoolType().getId().toString() : "";
        // Multipliers compound: immunity or resistance, immunity first, then scar, then weakness;
        // with resistMult 0.5 and scarMult 0.8 a 10-point hit becomes 10 × 0.5 × 0.8 = 4.
        double m = 1;
        if (!school.isEmpty()) {
            if (x.strengths.contains("immune:" + school)) {
                m *= Balance.d("nemesis.immuneMult");
                if (player != null) data.reveal(server, x, "immune:" + school, player);
            } else if (x.strengths.contains("resist:" + school)) {
                m *= Balance.d("nemesis.resistMult");
                if (player != null) data.reveal(server, x, "resist:" + school, player);
            }
            // A scar on this school multiplies again, and unlike traits it is not revealed.
            if (x.scars.contains(school)) m *= Balance.d("nemesis.scarMult");
            if (x.weaknesses.contains("weak:" + school)) {
                m *= Balance.d("nemesis.weakMult");
                if (player != null) data.reveal(server, x, "weak:" + school, player);
            }
            // Reflect hits the player behind the attack with a fraction of the amount before the
            // multiplier, and only for spell damage.
            if (x.has("reflect") && player != null) {
                player.hurt(target.damageSources().magic(), event.getAmount() * (float) Balance.d("nemesis.reflect"));
                data.reveal(server, x, "reflect", player);
            }
        } else if (x.has("fragile") && event.getSource().getDirectEntity() instanceof ServerPlayer) {
            m *= Balance.d("nemesis.fragileMult");
            data.reveal(server, x, "fragile", player);
        }
        event.setAmount((float) (event.getAmount() * m));
        if (player != null) {
            x.fighters.add(player.getUUID());
            // Records the final amount after multipliers, keyed by school or "armor" for non-spell
            // hits; escape() scars the largest total.
            x.damage.merge(school.isEmpty() ? "armor" : school, (double) event.getAmount(), Double::sum);
        }

        // Signature blink: a short teleport near the player, at most once per 100 ticks.
        if (x.has("blink") && player != null && target instanceof Mob mob
                && server.getTickCount() >= x.blinkReady) {
            x.blinkReady = server.getTickCount() + 100;
            // Aims at a random point up to 5 blocks from the player on each axis at the player's
            // height; if randomTeleport fails, the cooldown is still spent and nothing is
            // revealed.
            double bx = player.getX() + (mob.getRandom().nextDouble() - 0.5) * 10;
            double bz = player.getZ() + (mob.getRandom().nextDouble() - 0.5) * 10;
            if (mob.randomTeleport(bx, player.getY(), bz, true)) data.reveal(server, x, "blink", player);
        }
    }

    // --------------------------------------------------------------- escape

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Runs after damage has landed, and only for living targets.
        if (target.level().isClientSide || !on() || !target.isAlive()) return;
        MinecraftServer server = target.getServer();
        Nemesis x = of(server, target);
        // Below the fleeHealth fraction each further hit rolls the rank's flee chance; fleeHealth
        // 0.3 on 100 max health starts the rolls at 30 health or less.
        if (x == null || target.getHealth() > target.getMaxHealth() * Balance.d("nemesis.fleeHealth")) return;
        if (target.getRandom().nextDouble() < x.rank().d("flee")) get(server).escape(server, x, (Mob) target);
    }

    /** Flee: scar the damage type that hurt most, gather strength, vanish. */
    void escape(MinecraftServer server, Nemesis x, Mob mob) {
        ServerLevel level = (ServerLevel) mob.level();
        level.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 1, mob.getZ(), 40, 0.6, 1, 0.6, 0.05);
        level.playSound(null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1f, 0.6f);
        // Discarding removes the body without a death, so no rewards or hall entry; the nemesis
        // stays on the roster for its lair or an ambush.
        mob.discard();
        x.entity = null;
        x.escapes++;
        Rank before = x.rank();
        x.points += Balance.i("nemesis.escapePoints");

        // Key with the largest accumulated player damage; an empty map, meaning no player damage,
        // gives no scar.
        String worst = x.damage.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
        if (!worst.isEmpty() && !x.scars.contains(worst)) {
            x.scars.add(worst); // the exploited weakness closes
            // Scarring a school also removes a weakness to it; a later growTraits may choose a new
            // weakness.
            x.weaknesses.remove("weak:" + worst);
        }
        // Escape points can raise the rank, so traits are topped up; they reach the body when
        // materialise dresses it next.
        growTraits(x, mob.getRandom());
        x.damage.clear();
        x.fighters.clear();
        setDirty();

        // The message names the scar as armour or as the school's display name, or is empty when
        // nothing was scarred.
        Component scar = worst.isEmpty() ? Component.empty()
                : worst.equals("armor")
                    ? Component.translatable("spell_atlas.nemesis.scar_armor")
                    : Component.translatable("spell_atlas.nemesis.scar_school", traitSchool(worst));
        announce(server, Component.translatable("spell_atlas.nemesis.escaped", x.name().withStyle(x.rank().colour()), scar)
                .withStyle(ChatFormatting.DARK_RED));
        if (x.rank() != before) announce(server, Component.translatable("spell_atlas.nemesis.ranked",
                x.name().withStyle(x.rank().colour()), x.rank().display()).withStyle(ChatFormatting.DARK_RED));
        // The event's player is the target, which is null when they are offline.
        ServerPlayer target = x.target == null ? null : server.getPlayerList().getPlayer(x.target);
        post(target, x, NemesisEvent.Kind.ESCAPED);
        sync(server);
    }

    private static Component traitSchool(String school) {
        // Display name of a registered school, otherwise the raw id text.
        ResourceLocation rl = ResourceLocation.tryParse(school);
        SchoolType s = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
        return s == null ? Component.literal(school) : s.getDisplayName();
    }

    // ---------------------------------------------------------------- death

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Handles both minion deaths and nemesis deaths.
        if (dead.level().isClientSide) return;
        MinecraftServer server = dead.getServer();
        Nemeses data = get(server);

        // A minion's passing may let slip a trait of its master.
        if (dead.getPersistentData().contains(MINION)) {
            Nemesis master = data.byId(dead.getPersistentData().getInt(MINION));
            ServerPlayer by = playerBehind(event.getSource().getEntity());
            // Needs a player behind the kill and a chance roll, then picks uniformly among the
            // master's still-hidden strengths and weaknesses.
            if (master != null && by != null && dead.getRandom().nextDouble() < Balance.d("nemesis.minionRevealChance")) {
                List<String> hidden = new ArrayList<>();
                master.strengths.stream().filter(t -> !master.known.contains(t)).forEach(hidden::add);
                master.weaknesses.stream().filter(t -> !master.known.contains(t)).forEach(hidden::add);
                if (!hidden.isEmpty()) {
                    by.sendSystemMessage(Component.translatable("spell_atlas.nemesis.minion_talks", Component.literal(master.first))
                            .withStyle(ChatFormatting.GRAY));
                    data.reveal(server, master, hidden.get(dead.getRandom().nextInt(hidden.size())), by);
                }
            }
            return;
        }

        Nemesis x = of(server, dead);
        // Only the current body counts; a stale copy that still carries the tag is ignored.
        if (x == null || !dead.getUUID().equals(x.entity)) return;
        ServerPlayer slayer = playerBehind(event.getSource().getEntity());
        // Falls back to kill credit, so a player who recently hurt it is credited when it dies to
        // something else.
        if (slayer == null && dead.getKillCredit() instanceof ServerPlayer p) slayer = p;
        x.entity = null;
        if (slayer == null) { // died by the world, not by a player
            data.setDirty(); // keep state, go back to lurking
            return;
        }
        data.defeat(server, x, slayer, dead);
    }

    /**
     * The slayer joins fighters so they are rewarded even if none of their hits were recorded as
     * theirs.
     */
    private void defeat(MinecraftServer server, Nemesis x, ServerPlayer slayer, LivingEntity dead) {
        x.fighters.add(slayer.getUUID());
        Rank rank = x.rank();
        // Per-rank reward multiplier scaling points, affinity and, through the scroll count,
        // nothing else.
        double mult = rank.d("reward");
        ResourceLocation rl = ResourceLocation.tryParse(x.school);
        SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);

        for (UUID u : x.fighters) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            // Fighters who are offline, in another level or more than 96 blocks from the body get
            // nothing.
            if (p == null || p.level() != dead.level() || p.distanceTo(dead) > 96) continue;
            boolean victim = x.victims.containsKey(u); // its own victims earn double
            double share = victim ? 2.0 : 1.0;
            // rewardPoints 100 with a rank multiplier of 1.5 and a victim's share of 2 gives
            // round(300) = 300 points.
            ShopEffects.award(p, (int) Math.round(Balance.d("nemesis.rewardPoints") * mult * share), "nemesis");
            Affinity.add(p, x.school, Balance.d("nemesis.rewardAffinity") * mult * share, true);
            // Scroll count is the rank's scroll value times the share, rounded; none are given if
            // the school is not registered.
            int scrolls = (int) Math.round(rank.d("scrolls") * share);
            for (int i = 0; i < scrolls && school != null; i++)
                giveScroll(p, school, SpellRarity.values()[Math.min(4, 1 + rank.ordinal())]);
            Rewards.roll(p, "rewards/elite");
            Rewards.bonus(p, "nemesis", rank.ordinal());
            SpellAtlas.NEMESIS_DEFEATED.get().trigger(p, rank.ordinal(), victim);
            if (victim) {
                // The attachment is fetched, changed and written back with setData before the
                // titles are resent.
                AtlasData data = p.getData(SpellAtlas.DISCOVERED);
                data.addNemesisSlain();
                p.setData(SpellAtlas.DISCOVERED, data);
                ProgressEvents.sendTitles(p);
            }
            Fx.sendTo(p, "vignette", Fx.rgb(rankColour(rank)), victim ? 0.9f : 0.6f);
            p.playNotifySound(Sounds.NEMESIS_DEFEATED.get(), SoundSource.PLAYERS, 1f, 1f);
            p.sendSystemMessage(Component.translatable(victim ? "spell_atlas.nemesis.revenge" : "spell_atlas.nemesis.helped",
                    x.name()).withStyle(ChatFormatting.GOLD));
        }
        announce(server, Component.translatable("spell_atlas.nemesis.defeated", x.name().withStyle(rank.colour()),
                rank.display(), slayer.getDisplayName()).withStyle(ChatFormatting.GOLD));

        list.remove(x);
        // Newest at index 0; the trim keeps the ten most recent.
        fallen.add(0, new Fallen(x.first, x.epithet, rank.ordinal(), slayer.getGameProfile().getName(), Challenges.day()));
        while (fallen.size() > 10) fallen.remove(fallen.size() - 1);
        setDirty();
        post(slayer, x, NemesisEvent.Kind.DEFEATED);
        sync(server);
    }

    /** A scroll of a lootable spell from the given school, at a level fitting the rarity. */
    private static void giveScroll(ServerPlayer player, SchoolType school, SpellRarity rarity) {
        // Picks a random lootable spell of the school; an empty pool gives no scroll.
        List<AbstractSpell> pool = AtlasSpells.forSchool(school).stream().filter(AbstractSpell::allowLooting).toList();
        if (pool.isEmpty()) return;
        AbstractSpell spell = pool.get(player.getRandom().nextInt(pool.size()));
        // The rarity's minimum level is clamped to the spell's range: min 1, max 5 and a rarity
        // level of 7 give 5.
        int level = Math.max(spell.getMinLevel(), Math.min(spell.getMaxLevel(), AtlasSpells.minLevelForRarity(spell, rarity)));
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(spell, level, scroll));
        // A full inventory drops the scroll at the player.
        if (!player.getInventory().add(scroll)) player.drop(scroll, false);
    }

    // ------------------------------------------------------------- reloading

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only tagged entities loaded from disk are vetted, so freshly spawned bodies pass.
        if (event.getLevel().isClientSide || !event.getEntity().getPersistentData().contains(TAG)) return;
        if (!event.loadedFromDisk()) return;
        Nemesis x = of(event.getLevel().getServer(), event.getEntity());
        // A nemesis that comes back from disk must be the one we know, or it leaves.
        if (x == null || !event.getEntity().getUUID().equals(x.entity))
            event.setCanceled(true);
    }

    // --------------------------------------------------------------- visuals

    private static Vector3f rankColour(Rank rank) {
        Integer c = rank.colour().getColor();
        // Splits a packed 0xRRGGBB colour into 0 to 1 channels, e.g. 0x336699 gives (0.2, 0.4,
        // 0.6); a format without a colour uses grey.
        int v = c == null ? 0xAAAAAA : c;
        return new Vector3f(((v >> 16) & 0xFF) / 255f, ((v >> 8) & 0xFF) / 255f, (v & 0xFF) / 255f);
    }

    private static void visuals(MinecraftServer server, Nemeses data) {
        // Living bodies get a spiral, a movement trail and rank flames; absent ones a rotating
        // ring at the lair and a tall column.
        long t = server.getTickCount();
        for (Nemesis x : data.list) {
            Rank rank = x.rank();
            // Dust size grows with rank.
            DustParticleOptions c = new DustParticleOptions(rankColour(rank), 1.0f + 0.25f * rank.ordinal());
            Mob mob = live(server, x);
            if (mob != null && mob.level() instanceof ServerLevel level) {
                // Rank-coloured spiral around the living nemesis, plus a trail while it moves.
                double r = mob.getBbWidth() * 0.8 + 0.3;
                Fx.send(level, "spiral", mob.position(), Fx.rgb(rankColour(rank)), (float) r, mob.getBbHeight(), 64.0);
                // Counts as moving on horizontal velocity or on any change in walk distance.
                if (mob.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 || mob.walkDist != mob.walkDistO)
                    level.sendParticles(c, mob.xo, mob.getY() + 0.15, mob.zo, 3, mob.getBbWidth() * 0.3, 0.05, mob.getBbWidth() * 0.3, 0.0);
                if (rank == Rank.CHAMPION)
                    level.sendParticles(ParticleTypes.FLAME, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(), 1, 0.3, 0.4, 0.3, 0.01);
                else if (rank == Rank.WARLORD) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(), 2, 0.35, 0.45, 0.35, 0.01);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + mob.getBbHeight(), mob.getZ(), 1, 0.2, 0.1, 0.2, 0.01);
                }
            } else {
                // Out of sight: mark the lair, and let a faint column find players from afar.
                ServerLevel level = levelOf(server, x.dim);
                // Skips lairs in unloaded chunks.
                if (level == null || !level.isLoaded(x.lair)) continue;
                double cx = x.lair.getX() + 0.5, cy = x.lair.getY() + 0.1, cz = x.lair.getZ() + 0.5;
                for (int i = 0; i < 4; i++) {
                    // Four flames 90 degrees apart turn 0.04 radians per tick at 1.5 blocks, a
                    // full turn about every 157 ticks.
                    double ang = t * 0.04 + i * Math.PI / 2;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, cx + Math.cos(ang) * 1.5, cy, cz + Math.sin(ang) * 1.5, 1, 0, 0.02, 0, 0);
                }
                for (ServerPlayer p : level.players()) {
                    // Players within 160 blocks get the column, sent with the force flag so it
                    // shows from afar, scattered up to 40 blocks above the lair.
                    if (p.distanceToSqr(cx, cy, cz) < 160 * 160) {
                        for (int i = 0; i < 3; i++)
                            level.sendParticles(p, c, true, cx, cy + level.random.nextDouble() * 40, cz, 1, 0.08, 0, 0.08, 0);
                        level.sendParticles(p, ParticleTypes.END_ROD, true, cx, cy + level.random.nextDouble() * 40, cz, 1, 0.05, 0.1, 0.05, 0.02);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Three cadences: visuals when tick % 5 is 2, lairs when tick % 20 is 11, ambushes when
        // tick % 200 is also 11.
        MinecraftServer server = event.getServer();
        if (!on()) return;
        if (server.getTickCount() % 5 == 2 && !get(server).list.isEmpty()) visuals(server, get(server));
        if (server.getTickCount() % 20 != 11 || !on()) return;
        Nemeses data = get(server);
        if (data.list.isEmpty()) return;
        double lairRange = AtlasConfig.NEMESIS_LAIR_RANGE.get();

        // Live nemeses only regenerate; absent ones check survival players in the lair's level,
        // and the first player in range triggers a spawn at the lair.
        for (Nemesis x : List.copyOf(data.list)) {
            Mob mob = live(server, x);
            ServerLevel level = levelOf(server, x.dim);
            if (mob != null) {
                // Regeneration: only regens heal.
                if (x.has("regen") && mob.getHealth() < mob.getMaxHealth())
                    mob.heal(mob.getMaxHealth() * (float) Balance.d("nemesis.regenPerSecond"));
                continue;
            }
            if (level.isLoaded(x.lair))
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x.lair.getX() + 0.5, x.lair.getY() + 0.5, x.lair.getZ() + 0.5, 3, 0.4, 0.4, 0.4, 0.01);
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator() || p.isCreative()) continue;
                if (p.distanceToSqr(x.lair.getX(), x.lair.getY(), x.lair.getZ()) < lairRange * lairRange) {
                    if (data.materialise(level, x, x.lair, p) != null)
                        p.sendSystemMessage(Component.translatable("spell_atlas.nemesis.lair", x.name().withStyle(x.rank().colour()))
                                .withStyle(ChatFormatting.DARK_RED));
                    // Stops after the first player in range whether or not the spawn worked.
                    break;
                }
            }
        }

        if (server.getTickCount() % 200 != 11) return; // ambushes are checked every 200 ticks
        int today = Challenges.day();
        for (Nemesis x : List.copyOf(data.list)) {
            // Due once today reaches nextAmbush; the target must be online, in survival or
            // adventure, and not in a duel.
            if (today < x.nextAmbush || x.target == null) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(x.target);
            if (p == null || p.isSpectator() || p.isCreative() || Duels.duelOf(p.getUUID()) != null) continue;
            ResourceKey<Level> dim = p.level().dimension();
            if (dim != Level.OVERWORLD && dim != Level.NETHER) continue; // ambushes only in the overworld and the nether
            // Home is the respawn point if it lies in this dimension, else the level's shared
            // spawn; players within NEMESIS_AMBUSH_HOME blocks of home are left alone.
            BlockPos home = p.getRespawnPosition() != null && p.getRespawnDimension() == dim
                    ? p.getRespawnPosition() : ((ServerLevel) p.level()).getSharedSpawnPos();
            if (p.blockPosition().distSqr(home) < Math.pow(AtlasConfig.NEMESIS_AMBUSH_HOME.get(), 2)) continue;
            RandomSource r = p.getRandom();
            double angle = r.nextDouble() * Math.PI * 2;
            // The spot is 12 to 20 blocks away in a random direction at the player's height, then
            // grounded by materialise.
            double dist = 12 + r.nextDouble() * 8;
            BlockPos at = BlockPos.containing(p.getX() + Math.cos(angle) * dist, p.getY(), p.getZ() + Math.sin(angle) * dist);
            if (data.materialise((ServerLevel) p.level(), x, at, p) == null) continue; // could not spawn
            // The next ambush is scheduled only after a successful spawn, so a failed one retries
            // on the next 200-tick check.
            x.nextAmbush = today + ambushGap(r);
            data.setDirty();
            p.sendSystemMessage(Component.translatable("spell_atlas.nemesis.ambush", x.name().withStyle(x.rank().colour()))
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1f, 0.8f);
        }
    }

    /** Send the current list to a player who logs in. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Gives the logging-in player the current list without waiting for the next change.
        if (event.getEntity() instanceof ServerPlayer p)
            PacketDistributor.sendToPlayer(p, get(p.server).view());
    }

    // ----------------------------------------------------------- sync / display

    AtlasPayloads.NemesisList view() {
        // Builds one payload for all players from the whole roster and hall; targets and victims
        // are included for everyone.
        List<AtlasPayloads.NemesisView> out = new ArrayList<>();
        for (Nemesis x : list) {
            // Unknown traits are sent as "?".
            List<String> strengths = x.strengths.stream().map(t -> x.known.contains(t) ? t : "?").toList();
            List<String> weaknesses = x.weaknesses.stream().map(t -> x.known.contains(t) ? t : "?").toList();
            // Scars and victim names are copied, so the payload does not hold the live
            // collections.
            out.add(new AtlasPayloads.NemesisView(x.id, x.first, x.epithet, x.type, x.rank().ordinal(), x.school,
                    strengths, weaknesses, List.copyOf(x.scars), List.copyOf(x.victims.values()),
                    x.target == null ? "" : x.target.toString(), x.dim, x.lair.getX(), x.lair.getY(), x.lair.getZ(),
                    x.escapes));
        }
        List<AtlasPayloads.FallenView> hall = fallen.stream().map(f ->
                new AtlasPayloads.FallenView(f.first(), f.epithet(), f.rank(), f.slayer(), f.day())).toList();
        // Carries on() so clients can show the feature as switched off.
        return new AtlasPayloads.NemesisList(on(), out, hall);
    }

    static void sync(MinecraftServer server) {
        // Broadcasts the same view to every online player.
        PacketDistributor.sendToAllPlayers(get(server).view());
    }

    /** Plant the lair waypoint for a nemesis. */
    private static void sendLair(ServerPlayer p, Nemesis x) {
        Waypoints.send(p, "Lair " + x.first, x.lair, 4, x.dim);
    }

    /** Re-plant the lair waypoint on request — only while you own the map. */
    public void sendLair(ServerPlayer p, int id) {
        Nemesis x = byId(id);
        // An unknown id, or a player without the map, gets nothing.
        if (x != null && Waypoints.hasMap(p)) sendLair(p, x);
    }

    /** Whisper about one of the player's nemeses (or any, if they have none): a hidden trait,
     *  else its lair. Returns true if there was anyone to rumour about. */
    public boolean rumour(ServerPlayer p) {
        // Prefers nemeses targeting this player, else any; with 70% chance a hidden trait is
        // whispered, otherwise the lair coordinates and waypoint.
        List<Nemesis> pool = list.stream().filter(n -> p.getUUID().equals(n.target)).toList();
        if (pool.isEmpty()) pool = List.copyOf(list);
        if (pool.isEmpty()) return false;
        Nemesis x = pool.get(p.getRandom().nextInt(pool.size()));
        List<String> hidden = new ArrayList<>();
        x.strengths.stream().filter(t -> !x.known.contains(t)).forEach(hidden::add);
        x.weaknesses.stream().filter(t -> !x.known.contains(t)).forEach(hidden::add);
        if (!hidden.isEmpty() && p.getRandom().nextDouble() < 0.7) {
            String trait = hidden.get(p.getRandom().nextInt(hidden.size()));
            p.sendSystemMessage(Component.translatable("spell_atlas.nemesis.rumour_trait", x.name(), traitName(trait))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Marked known directly rather than through reveal(), so only this player is messaged,
            // though sync shows the trait to everyone.
            x.known.add(trait);
            setDirty();
            sync(p.server);
        } else {
            p.sendSystemMessage(Component.translatable("spell_atlas.nemesis.rumour_lair", x.name(), x.lair.getX(), x.lair.getZ())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            sendLair(p, x);
        }
        return true;
    }

    /** Rift hook: possibly a nemesis of {@code school} holds this tear. */
    public Mob riftGuardian(ServerLevel level, String school, BlockPos at, ServerPlayer target) {
        // Only absent nemeses whose school id matches exactly qualify; a chance roll then picks
        // one uniformly and spawns it at the rift, telling players within 96 blocks.
        List<Nemesis> pool = list.stream().filter(n -> n.school.equals(school) && live(level.getServer(), n) == null).toList();
        if (pool.isEmpty() || level.getRandom().nextDouble() >= Balance.d("nemesis.riftGuardianChance")) return null;
        Nemesis x = pool.get(level.getRandom().nextInt(pool.size()));
        Mob mob = materialise(level, x, at, target);
        if (mob != null) for (ServerPlayer p : level.players())
            if (p.distanceToSqr(at.getX(), at.getY(), at.getZ()) < 96 * 96)
                p.sendSystemMessage(Component.translatable("spell_atlas.nemesis.rift", x.name().withStyle(x.rank().colour()))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        return mob;
    }

    /** Turn the nearest hostile mob within 32 blocks into a nemesis hunting the player. */
    public boolean createFor(ServerPlayer victim) {
        // Skips the kill and chance checks of onPlayerDeath and picks the nearest live, untagged,
        // non-boss hostile strictly within 32 blocks.
        Mob best = null;
        double bestD = 32 * 32;
        for (Mob m : victim.level().getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(32))) {
            // The search box is a cube; the squared-distance test against 32 × 32 trims it to a
            // sphere.
            double d = m.distanceToSqr(victim);
            if (m instanceof Enemy && m.isAlive() && !m.getPersistentData().contains(TAG)
                    && !HunterEvents.isBoss(m.getType()) && d < bestD) {
                bestD = d;
                best = m;
            }
        }
        if (best == null) return false;
        // A mob-attack source has the mob as direct entity and no spell or explosion, so the
        // epithet is a melee one.
        birth(victim.server, best, victim, victim.damageSources().mobAttack(best));
        return true;
    }

    List<Nemesis> all() {
        // Copy, so callers cannot change the roster through it.
        return List.copyOf(list);
    }

    /** Delete by id. */
    boolean remove(MinecraftServer server, int id) {
        // Retires without rewards or a hall entry and syncs, returning false for an unknown id.
        Nemesis x = byId(id);
        if (x == null) return false;
        retire(server, x);
        sync(server);
        return true;
    }
}
