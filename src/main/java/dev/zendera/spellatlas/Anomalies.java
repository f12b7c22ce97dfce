/*
 * Runs timed rift encounters in the overworld and keeps their state as saved data in the
 * overworld's data storage. A server tick handler schedules new rifts by day number and ticks each
 * open rift once a second. That tick activates a rift when a player comes near, spawns waves of
 * school-themed mobs and then a guardian that rises from the ground, and rewards nearby
 * participants once the last wave is cleared. Rift mobs are marked through persistent data tags,
 * and the event handlers read those tags to scale the mobs' spell damage and spell levels and to
 * thin their drops. Changes to the rift list are pushed to clients through the payload that sync
 * builds, and the same payload is sent to each player on login.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class Anomalies extends SavedData {

    private static final String NAME = "spell_atlas_anomalies";

    /**
     * Difficulty tiers of a rift. Ordinal order matters: riftLevel, pick and tellReadiness index
     * Level.values() by number, and spawned mobs store the ordinal. Each tier reads its tuning
     * from Balance under keys ending in key().
     */
    public enum Level {
        EASY(ChatFormatting.GREEN),
        MEDIUM(ChatFormatting.YELLOW),
        HARD(ChatFormatting.GOLD),
        CATASTROPHE(ChatFormatting.RED);

        public final ChatFormatting colour;

        Level(ChatFormatting colour) {
            this.colour = colour;
        }

        /**
         * Lower-case enum name, so CATASTROPHE gives "catastrophe". It is used in translation
         * keys, Balance keys, NBT and the client payload, so renaming a constant changes all of
         * them.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public MutableComponent display() {
            return Component.translatable("spell_atlas.anomaly.level." + key()).withStyle(colour);
        }

        /**
         * Floored at 4, which matches spawnWave's minimum of two ranged plus two melee mobs per
         * wave.
         */
        int mobs() {
            return Math.max(4, Balance.i("anomaly.mobs_" + key()));
        }

        /**
         * At least one normal wave, so the guardian wave, numbered waves()+1, always follows at
         * least one plain wave.
         */
        public int waves() {
            return Math.max(1, Balance.i("anomaly.waves_" + key()));
        }

        double health() {
            return Balance.d("anomaly.health_" + key());
        }

        double damage() {
            return Balance.d("anomaly.damage_" + key());
        }

        /**
         * Extra spell levels given to rift casters through onSpellLevel; zero or a negative value
         * adds nothing.
         */
        int spellLevels() {
            return Balance.i("anomaly.spellLevels_" + key());
        }

        /**
         * Inclusive random count between the two Balance values. For example, min 1 and max 3
         * gives 1 + nextInt(3), which is 1 to 3. If max is set below min it is raised to min, so
         * the result is exactly min.
         */
        int scrolls(RandomSource random) {
            int min = Balance.i("anomaly.scrollsMin_" + key());
            int max = Math.max(min, Balance.i("anomaly.scrollsMax_" + key()));
            return min + random.nextInt(max - min + 1);
        }

        int lootRolls() {
            return Balance.i("anomaly.lootRolls_" + key());
        }

        double reward() {
            return Balance.d("anomaly.reward_" + key());
        }

        /**
         * Maps the tier to rarity index ordinal+1: EASY uses index 1 and CATASTROPHE index 4.
         * Index 0 is never chosen, and the min keeps the index inside a five-entry range.
         */
        SpellRarity scrollRarity() {
            return SpellRarity.values()[Math.min(4, ordinal() + 1)];
        }

        /**
         * Reverse of key(). An unknown name gives null, which load uses to drop rifts whose tier
         * cannot be read.
         */
        public static Level parse(String name) {
            for (Level l : values()) {
                if (l.key().equals(name)) {
                    return l;
                }
            }
            return null;
        }
    }

    /**
     * One open rift. wave is 0 while waiting for a player, 1 to waves() during normal waves, and
     * waves()+1 during the guardian wave. mobs holds the UUIDs still counted as the current wave,
     * and players holds everyone who came within 48 blocks. calm and bar are not written by save,
     * so after a reload the calm count restarts at 0 and a new boss bar is made on the next tick.
     */
    static final class Rift {
        int id;
        BlockPos pos;
        String school;
        Level level;
        int wave;
        final List<UUID> mobs = new ArrayList<>();
        final Set<UUID> players = new HashSet<>();
        int calm;
        transient ServerBossEvent bar;
    }

    /**
     * Open rifts in creation order; the index taken by sendWaypoint(player, index) refers to this
     * order.
     */
    private final List<Rift> rifts = new ArrayList<>();
    /**
     * Day number on which the next rift may open. A new instance starts at -1, meaning
     * unscheduled, and onServerTick then fills it with today plus a random gap.
     */
    private int nextDay = -1;
    /**
     * Previous gap length, kept so gap() can avoid rolling the same value twice in a row.
     */
    private int lastGap;
    /**
     * Last rift id handed out. Ids start at 1 and are also written into each rift mob's persistent
     * data.
     */
    private int counter;
    /**
     * Tier forced for the next automatically chosen level; openNear clears it when it is used.
     */
    private Level pending;

    /**
     * Loads or creates the single instance stored under NAME in the overworld's storage, so all
     * dimensions share one rift list.
     */
    public static Anomalies get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Anomalies::new, Anomalies::load, null), NAME);
    }

    /**
     * Rebuilds state from NBT; absent keys read as 0 or empty. Mob and player UUIDs are read back
     * from the int-array tags that save writes. Rifts whose level string does not parse are
     * skipped instead of being kept with a null level.
     */
    private static Anomalies load(CompoundTag tag, HolderLookup.Provider registries) {
        Anomalies anomalies = new Anomalies();
        anomalies.nextDay = tag.getInt("next_day");
        anomalies.lastGap = tag.getInt("last_gap");
        anomalies.counter = tag.getInt("counter");
        anomalies.pending = tag.contains("pending") ? Level.parse(tag.getString("pending")) : null;

        for (Tag riftTag : tag.getList("rifts", Tag.TAG_COMPOUND)) {
            CompoundTag riftData = (CompoundTag) riftTag;
            Rift r = new Rift();
            r.id = riftData.getInt("id");
            r.pos = BlockPos.of(riftData.getLong("pos"));
            r.school = riftData.getString("school");
            r.level = Level.parse(riftData.getString("level"));
            r.wave = riftData.getInt("wave");

            for (Tag mobTag : riftData.getList("mobs", Tag.TAG_INT_ARRAY)) {
                r.mobs.add(NbtUtils.loadUUID(mobTag));
            }
            for (Tag playerTag : riftData.getList("players", Tag.TAG_INT_ARRAY)) {
                r.players.add(NbtUtils.loadUUID(playerTag));
            }
            if (r.level != null) {
                anomalies.rifts.add(r);
            }
        }
        return anomalies;
    }

    /**
     * Writes every persistent field. pending is written only when set, which is why load checks
     * contains() before parsing it.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("next_day", nextDay);
        tag.putInt("last_gap", lastGap);
        tag.putInt("counter", counter);
        if (pending != null) {
            tag.putString("pending", pending.key());
        }

        ListTag list = new ListTag();
        for (Rift r : rifts) {
            CompoundTag c = new CompoundTag();
            c.putInt("id", r.id);
            c.putLong("pos", r.pos.asLong());
            c.putString("school", r.school);
            c.putString("level", r.level.key());
            c.putInt("wave", r.wave);

            ListTag mobs = new ListTag();
            r.mobs.forEach(u -> mobs.add(NbtUtils.createUUID(u)));
            c.put("mobs", mobs);

            ListTag players = new ListTag();
            r.players.forEach(u -> players.add(NbtUtils.createUUID(u)));
            c.put("players", players);

            list.add(c);
        }
        tag.put("rifts", list);
        return tag;
    }

    public int open() {
        return rifts.size();
    }

    public int nextDay() {
        return nextDay;
    }

    public Level pending() {
        return pending;
    }

    public void setPending(Level level) {
        pending = level;
        setDirty();
    }

    public void setNext(int day) {
        nextDay = day;
        setDirty();
    }

    /**
     * Flattens each rift into a client view. The last field is the total number of normal waves,
     * so clients can show progress such as wave 2 of 3.
     */
    public List<AtlasPayloads.RiftView> views() {
        return rifts.stream().map(r -> new AtlasPayloads.RiftView(r.school, r.level.key(), r.pos.getX(),
                r.pos.getY(), r.pos.getZ(), r.wave, r.level.waves())).toList();
    }

    /**
     * Picks a gap in days between the configured min and max, both inclusive. When the range holds
     * more than one value, it rerolls up to 20 times to avoid repeating lastGap. For example, with
     * min 2, max 4 and lastGap 3, a roll of 3 is rerolled until 2 or 4 comes up.
     */
    private int gap(RandomSource random) {
        int min = AtlasConfig.ANOMALY_MIN_DAYS.get();
        int max = Math.max(min, AtlasConfig.ANOMALY_MAX_DAYS.get());
        int tries = 0;
        int gap;
        do {
            gap = min + random.nextInt(max - min + 1);
        } while (gap == lastGap && max > min && ++tries < 20);
        lastGap = gap;
        return gap;
    }

    /**
     * Weighted tier choice limited to tiers 0 through cap, using the configured weights list.
     */
    private static Level randomLevel(RandomSource random, int cap) {
        return Level.values()[pick(random::nextInt, AtlasConfig.ANOMALY_WEIGHTS.get(), cap)];
    }

    /**
     * Weighted index pick over entries 0 to top, where top is cap clamped to 0..3. Missing or
     * negative weights count as 0, and if all are 0 the result is top. For example, with weights
     * [50,30,15,5] and cap 1, the total is 80. A roll of 60 gives 60-50=10, which is still ≥0,
     * then 10-30=-20, so index 1 is returned. A cap of -1 always gives 0.
     */
    static int pick(IntUnaryOperator nextInt, List<? extends Integer> w, int cap) {
        int top = Math.max(0, Math.min(3, cap));
        int total = 0;
        for (int i = 0; i <= top; i++) {
            total += i < w.size() ? Math.max(0, w.get(i)) : 0;
        }
        if (total == 0) {
            return top;
        }
        int roll = nextInt.applyAsInt(total);
        for (int i = 0; i <= top; i++) {
            roll -= i < w.size() ? Math.max(0, w.get(i)) : 0;
            if (roll < 0) {
                return i;
            }
        }
        return top;
    }

    /**
     * Returns the last index among the first four thresholds that the spell count reaches, or -1
     * if none is reached. For example, thresholds [5,15,30,60] with 20 spells give 1; with 3
     * spells they give -1.
     */
    static int cap(int spells, List<? extends Integer> thresholds) {
        int cap = -1;
        for (int i = 0; i < 4 && i < thresholds.size(); i++) {
            if (spells >= thresholds.get(i)) {
                cap = i;
            }
        }
        return cap;
    }

    /**
     * A player's readiness tier, taken from how many spells they have discovered. -1 means no tier
     * is unlocked yet.
     */
    static int readiness(ServerPlayer player) {
        return cap(player.getData(SpellAtlas.DISCOVERED).spells().size(), AtlasConfig.ANOMALY_READINESS_SPELLS.get());
    }

    /**
     * Only schools with at least one spell from AtlasSpells.forSchool are eligible, so a rift
     * never picks a school it could not reward scrolls for.
     */
    static List<SchoolType> schools() {
        List<SchoolType> out = new ArrayList<>();
        SchoolRegistry.REGISTRY.forEach(s -> {
            if (!AtlasSpells.forSchool(s).isEmpty()) {
                out.add(s);
            }
        });
        return out;
    }

    /**
     * Public entry point that allows any tier (cap 3).
     */
    public Rift openNear(ServerPlayer player, SchoolType school, Level level, boolean near) {
        return openNear(player, school, level, near, 3);
    }

    /**
     * Opens a rift for the given player. A null school or level is chosen at random, limited by
     * cap. The method returns null if no school qualifies or if no dry surface spot is found in 12
     * tries. On success it saves, announces, sends waypoints and syncs clients.
     */
    Rift openNear(ServerPlayer player, SchoolType school, Level level, boolean near, int cap) {
        ServerLevel world = player.server.overworld();
        RandomSource random = world.getRandom();

        if (school == null) {
            List<SchoolType> all = schools();
            if (all.isEmpty()) {
                return null;
            }
            school = all.get(random.nextInt(all.size()));
        }
        // A pending tier overrides the random roll and is cleared here, so it applies to one
        // automatically chosen rift only. An explicitly passed level leaves it untouched.
        if (level == null) {
            level = pending != null ? pending : randomLevel(random, cap);
            pending = null;
        }

        BlockPos at = null;
        // A near placement uses a fixed 8 to 16 block ring; otherwise the configured distance is
        // used, with max raised to at least min.
        int min = near ? 8 : AtlasConfig.ANOMALY_MIN_DISTANCE.get();
        int max = near ? 16 : Math.max(min, AtlasConfig.ANOMALY_MAX_DISTANCE.get());
        // Players in another dimension have coordinates that do not match the overworld, so the
        // overworld spawn point is used as the centre instead.
        BlockPos origin = player.level() == world ? player.blockPosition() : world.getSharedSpawnPos();

        // Each try picks a random angle and distance around the origin and takes the surface
        // height there, ignoring leaves.
        for (int i = 0; i < 12 && at == null; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = min + random.nextDouble() * (max - min);
            int x = origin.getX() + (int) (Math.cos(angle) * dist);
            int z = origin.getZ() + (int) (Math.sin(angle) * dist);
            BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // Rejects spots where the surface block or the block below it holds any fluid, which
            // keeps rifts off water and lava.
            if (world.getFluidState(top.below()).isEmpty() && world.getFluidState(top).isEmpty()) {
                at = top;
            }
        }
        if (at == null) {
            return null;
        }

        Rift r = new Rift();
        // Pre-increment, so the first rift ever opened gets id 1 and ids are never reused while
        // the counter is saved.
        r.id = ++counter;
        r.pos = at;
        r.school = school.getId().toString();
        r.level = level;
        rifts.add(r);
        setDirty();

        // The rift is stored and marked dirty before players hear about it, so the synced views
        // already include it.
        announceOpen(player.server, r, school);
        if (AtlasConfig.ANOMALY_WAYPOINTS.get()) {
            for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                sendWaypoint(p, r);
            }
        }
        sync(player.server);
        return r;
    }

    /**
     * Compass name for an offset in Minecraft axes, where +z is south. atan2(-dx, dz) gives 0° for
     * due south. For example, dx=10, dz=0 gives -90°, which rounds to -2 and floorMod 8 gives 6,
     * so "e". dz=-10 gives 180°, which is 4, so "n".
     */
    private static String direction(double dx, double dz) {
        String[] names = {"s", "sw", "w", "nw", "n", "ne", "e", "se"};
        double deg = Math.toDegrees(Math.atan2(-dx, dz));
        int i = Math.floorMod((int) Math.round(deg / 45.0), 8);
        return names[i];
    }

    private static void announceOpen(MinecraftServer server, Rift r, SchoolType school) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            MutableComponent where;
            // Distance and direction are given only to players standing in the overworld. Others
            // get only the coordinates.
            if (p.level() == server.overworld()) {
                double dx = r.pos.getX() - p.getX();
                double dz = r.pos.getZ() - p.getZ();
                where = Component.translatable("spell_atlas.anomaly.where",
                        (int) Math.sqrt(dx * dx + dz * dz),
                        Component.translatable("spell_atlas.anomaly.dir." + direction(dx, dz)),
                        r.pos.getX(), r.pos.getZ());
            } else {
                where = Component.translatable("spell_atlas.anomaly.where_far", r.pos.getX(), r.pos.getZ());
            }
            p.sendSystemMessage(Component.translatable("spell_atlas.anomaly.opened",
                            school.getDisplayName(), r.level.display(), where)
                    .withStyle(r.level == Level.CATASTROPHE ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE));
            p.playNotifySound(
                    r.level == Level.CATASTROPHE ? SoundEvents.WITHER_SPAWN : SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.AMBIENT, 0.6F, 1.2F);
        }
    }

    /**
     * Catastrophe rifts pass a different value to Waypoints.send than the other tiers.
     */
    private static void sendWaypoint(ServerPlayer p, Rift r) {
        Waypoints.send(p, "Anomaly " + Waypoints.words(r.school), r.pos,
                r.level == Level.CATASTROPHE ? 12 : 13);
    }

    /**
     * Out-of-range indexes and players for whom Waypoints.hasMap is false are ignored without
     * error.
     */
    public void sendWaypoint(ServerPlayer p, int index) {
        if (index >= 0 && index < rifts.size() && Waypoints.hasMap(p)) {
            sendWaypoint(p, rifts.get(index));
        }
    }

    /**
     * Ends a rift without rewards. Only mobs currently loaded in the overworld can be found by
     * UUID and discarded, and the boss bar is cleared before the rift is removed and clients are
     * synced.
     */
    public void close(MinecraftServer server, Rift r) {
        ServerLevel world = server.overworld();
        implode(world, r);
        for (UUID u : r.mobs) {
            Entity e = world.getEntity(u);
            if (e != null) {
                e.discard();
            }
        }
        if (r.bar != null) {
            r.bar.removeAllPlayers();
        }
        rifts.remove(r);
        setDirty();
        sync(server);
    }

    /**
     * Closest rift by squared distance, or null when none are open. On a tie, the earlier rift
     * wins.
     */
    public Rift nearest(BlockPos pos) {
        Rift best = null;
        for (Rift r : rifts) {
            if (best == null || r.pos.distSqr(pos) < best.pos.distSqr(pos)) {
                best = r;
            }
        }
        return best;
    }

    /**
     * Immutable snapshot, so callers may call close() on entries while iterating.
     */
    public List<Rift> all() {
        return List.copyOf(rifts);
    }

    /**
     * Static cache of whether an entity type counts as ranged. It is shared by every server in the
     * process and is never cleared.
     */
    private static final Map<EntityType<?>, Boolean> RANGED = new HashMap<>();
    private static final Set<String> ALSO_RANGED = Set.of(
            "minecraft:blaze", "minecraft:witch", "minecraft:evoker", "minecraft:illusioner");

    /**
     * Types named in ALSO_RANGED count as ranged outright. Any other type is tested once by
     * creating a throwaway instance and checking whether it is a RangedAttackMob or a
     * spell-casting mob. The instance is discarded straight away and never added to the world.
     */
    static boolean ranged(ServerLevel world, EntityType<?> type) {
        return RANGED.computeIfAbsent(type, t -> {
            if (ALSO_RANGED.contains(BuiltInRegistries.ENTITY_TYPE.getKey(t).toString())) {
                return true;
            }
            Entity e = t.create(world);
            boolean r = e instanceof RangedAttackMob || e instanceof AbstractSpellCastingMob;
            if (e != null) {
                e.discard();
            }
            return r;
        });
    }

    /**
     * Appends a registered entity type by id. Unparsable ids, unregistered ids and duplicates are
     * skipped; the containsKey check stops the registry's default entry from being added.
     */
    private static void add(List<EntityType<?>> out, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(rl);
            if (!out.contains(t)) {
                out.add(t);
            }
        }
    }

    /**
     * Finds the first config entry of the form "key=id,id,…" whose key matches the full school id
     * or just its path. For example, "fire=minecraft:blaze, minecraft:husk" matches school
     * "irons_spellbooks:fire" and gives [minecraft:blaze, minecraft:husk]. Entries with no '=' or
     * an empty key are skipped, and an empty result means fall back to the built-in mobs.
     */
    static List<String> configuredMobs(List<? extends String> entries, String school) {
        String path = school.substring(school.indexOf(':') + 1);
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = entry.substring(0, eq).trim();
            if (key.equals(school) || key.equals(path)) {
                List<String> out = new ArrayList<>();
                for (String id : entry.substring(eq + 1).split(",")) {
                    if (!id.isBlank()) {
                        out.add(id.trim());
                    }
                }
                return out;
            }
        }
        return List.of();
    }

    /**
     * Builds the mob pools for a school: configured ids if any, otherwise built-in ones. It splits
     * them into ranged and melee lists and returns them in that order, which spawnWave reads as
     * index 0 and index 1.
     */
    private static List<List<EntityType<?>>> mobsOf(ServerLevel world, String school) {
        List<EntityType<?>> all = new ArrayList<>();

        List<String> configured = configuredMobs(AtlasConfig.ANOMALY_MOBS.get(), school);
        if (!configured.isEmpty()) {
            for (String id : configured) {
                add(all, id);
            }
        } else {
            builtinMobs(world, school, all);
        }

        List<EntityType<?>> ranged = new ArrayList<>();
        List<EntityType<?>> melee = new ArrayList<>();
        for (EntityType<?> t : all) {
            (ranged(world, t) ? ranged : melee).add(t);
        }

        // Each empty pool is refilled with vanilla mobs, so a school with only melee mobs still
        // gets ranged attackers and the reverse.
        if (ranged.isEmpty()) {
            for (String id : List.of("minecraft:skeleton", "minecraft:pillager")) {
                add(ranged, id);
            }
        }
        if (melee.isEmpty()) {
            for (String id : List.of("minecraft:zombie", "minecraft:husk", "minecraft:vindicator")) {
                add(melee, id);
            }
        }
        return List.of(ranged, melee);
    }

    /**
     * Collects a school's mobs from three sources. First come bestiary monsters whose main school
     * matches, excluding bosses. Next come all summonable non-boss monsters from the school's own
     * namespace. Last comes a fixed list for known school paths.
     */
    private static void builtinMobs(ServerLevel world, String school, List<EntityType<?>> all) {
        Bestiary bestiary = Bestiary.get(world.getServer());
        for (String type : bestiary.types()) {
            ResourceLocation rl = ResourceLocation.tryParse(type);
            if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                continue;
            }
            if (HunterEvents.isBoss(type)) {
                continue;
            }
            EntityType<?> et = BuiltInRegistries.ENTITY_TYPE.get(rl);
            if (school.equals(SchoolRelations.mainSchool(bestiary.spellsOf(type)))
                    && et.getCategory() == MobCategory.MONSTER) {
                all.add(et);
            }
        }

        // A school id without ':' gives an empty namespace because of Math.max(0, …), which skips
        // the namespace scan.
        String path = school.substring(school.indexOf(':') + 1);
        String namespace = school.substring(0, Math.max(0, school.indexOf(':')));
        if (!namespace.isEmpty() && !namespace.equals("minecraft") && !namespace.equals("irons_spellbooks")) {
            for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
                if (BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace().equals(namespace)
                        && t.getCategory() == MobCategory.MONSTER && t.canSummon()
                        && !HunterEvents.isBoss(t) && !all.contains(t)) {
                    all.add(t);
                }
            }
        }

        // Fixed per-path additions; unknown paths add nothing, and ids that are not registered are
        // dropped by add().
        List<String> list =
        switch(path) {
            case "fire" -> List.of("irons_spellbooks:pyromancer", "minecraft:blaze", "minecraft:wither_skeleton", "minecraft:magma_cube");
            case "ice" -> List.of("irons_spellbooks:cryomancer", "minecraft:stray", "irons_spellbooks:ice_spider", "minecraft:zombie");
            case "blood" -> List.of("irons_spellbooks:necromancer", "irons_spellbooks:catacombs_zombie", "minecraft:husk");
            case "evocation" -> List.of("irons_spellbooks:archevoker", "minecraft:pillager", "minecraft:vindicator", "irons_spellbooks:magehunter_vindicator");
            case "nature" -> List.of("irons_spellbooks:apothecarist", "minecraft:witch", "minecraft:spider", "minecraft:zombie");
            case "ender" -> List.of("minecraft:enderman", "minecraft:endermite");
            case "holy" -> List.of("minecraft:pillager", "minecraft:vindicator");
            case "lightning" -> List.of("minecraft:skeleton", "minecraft:vindicator");
            case "eldritch" -> List.of("irons_spellbooks:necromancer", "irons_spellbooks:catacombs_zombie", "minecraft:wither_skeleton");
            case "spirit" -> List.of("minecraft:skeleton", "minecraft:zombie", "minecraft:husk");
            default -> List.of();
        };
        for (String id : list) {
            add(all, id);
        }
    }

    /**
     * Spawns one wave around the rift, facing the nearest player within 64 blocks. A guardian wave
     * spawns one boss plus two melee escorts; a normal wave spawns the tier's mob count split
     * between ranged and melee.
     */
    private void spawnWave(ServerLevel world, Rift r, boolean guardian) {
        List<List<EntityType<?>>> pools = mobsOf(world, r.school);
        List<EntityType<?>> ranged = pools.get(0);
        List<EntityType<?>> melee = pools.get(1);
        if (ranged.isEmpty() && melee.isEmpty()) {
            return;
        }

        RandomSource random = world.getRandom();
        ServerPlayer target = nearestPlayer(world, r.pos, 64);

        // The default facing is +z, used when no player is close or the player stands almost on
        // the rift, where the direction cannot be normalised.
        double fx = 0;
        double fz = 1;
        if (target != null) {
            double dx = target.getX() - r.pos.getX();
            double dz = target.getZ() - r.pos.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.5) {
                fx = dx / len;
                fz = dz / len;
            }
        }

        int nRanged;
        int nMelee;

        // The boss is placed 2 blocks on the far side of the rift from the player. If Nemeses
        // cannot provide one, a pool mob flagged as guardian is spawned at the same offset. Either
        // way, the boss then plays the rising animation.
        if (guardian) {
            nRanged = 0;
            nMelee = 2;
            Mob boss = Nemeses.get(world.getServer()).riftGuardian(world, r.school,
                    BlockPos.containing(r.pos.getX() - fx * 2, r.pos.getY(), r.pos.getZ() - fz * 2), target);
            if (boss != null) {
                r.mobs.add(boss.getUUID());
            } else {
                boss = spawnOne(world, r, ranged.isEmpty() ? melee : ranged, fx, fz, -2, true, target);
            }
            if (boss != null) {
                rise(world, r, boss);
            }
        } else {
            // Half the count, rounded down, goes to ranged mobs, and each side gets at least 2.
            // For example, 4 mobs gives 2 ranged and 2 melee, and 7 gives 3 ranged and 4 melee.
            int count = r.level.mobs();
            nRanged = Math.max(2, count / 2);
            nMelee = Math.max(2, count - nRanged);
        }

        // Melee mobs stand 3 to 4 blocks toward the player and ranged mobs 6 to 8 blocks behind
        // the rift; each falls back to the other pool if its own is empty.
        for (int i = 0; i < nMelee; i++) {
            spawnOne(world, r, melee.isEmpty() ? ranged : melee, fx, fz, 3 + random.nextInt(2), false, target);
        }
        for (int i = 0; i < nRanged; i++) {
            spawnOne(world, r, ranged.isEmpty() ? melee : ranged, fx, fz, -(6 + random.nextInt(3)), false, target);
        }

        world.sendParticles(ParticleTypes.REVERSE_PORTAL, r.pos.getX() + 0.5, r.pos.getY() + 1.5, r.pos.getZ() + 0.5,
                80, 1.5, 1.5, 1.5, 0.2);
        pulse(world, r, guardian);
        world.playSound(null, r.pos, guardian ? SoundEvents.WITHER_SPAWN : SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 1.0F, 0.8F);
        setDirty();
    }

    /**
     * Creates one mob from the pool and places it on the surface at ahead blocks along the facing,
     * plus a random sideways offset. It tags the mob, scales its stats and adds it to the world
     * and to the rift's mob list. Returns null if the type does not produce a Mob.
     */
    private Mob spawnOne(ServerLevel world, Rift r, List<EntityType<?>> pool, double fx, double fz, int ahead,
                         boolean guardian, ServerPlayer target) {
        RandomSource random = world.getRandom();
        Entity e = pool.get(random.nextInt(pool.size())).create(world);
        if (!(e instanceof Mob mob)) {
            if (e != null) {
                e.discard();
            }
            return null;
        }

        // side is in [-4, 4), and (-fz, fx) is the perpendicular of the facing. For example, with
        // facing (0,1), ahead 3 and side 2, the spot is x-2, z+3 from the rift.
        double side = (random.nextDouble() - 0.5) * 8;
        int x = (int) Math.floor(r.pos.getX() + fx * ahead - fz * side);
        int z = (int) Math.floor(r.pos.getZ() + fz * ahead + fx * side);
        BlockPos at = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));

        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, (float) Math.toDegrees(Math.atan2(-fx, fz)), 0);
        // Set before finalizeSpawn and before the mob enters the world, so the SCALE data is
        // already NONE when spawn-time code runs.
        mob.setData(SpellAtlas.SCALE, Difficulty.Scale.NONE);
        mob.finalizeSpawn(world, world.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        mob.setPersistenceRequired();
        // These tags are what riftLevel, isRiftMob, onDrops and onSpellDamage read later; the
        // level ordinal is clamped when read back.
        mob.getPersistentData().putInt("spell_atlas_rift", r.id);
        mob.getPersistentData().putInt("spell_atlas_rift_level", r.level.ordinal());
        mob.getPersistentData().putBoolean("spell_atlas_rift_guardian", guardian);

        // Guardians multiply the tier values by the guardian factors from Balance.
        double health = guardian ? r.level.health() * Balance.d("anomaly.guardianHealth") : r.level.health();
        double damage = guardian ? r.level.damage() * Balance.d("anomaly.guardianDamage") : r.level.damage();
        boost(mob, Attributes.MAX_HEALTH, health - 1);
        boost(mob, Attributes.ATTACK_DAMAGE, damage - 1);
        // Filling health after the boost makes the mob start at its new maximum instead of its old
        // base health.
        mob.setHealth(mob.getMaxHealth());

        if (guardian) {
            mob.setGlowingTag(true);
            ResourceLocation rl = ResourceLocation.tryParse(r.school);
            SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
            mob.setCustomName(Component.translatable("spell_atlas.anomaly.guardian",
                    school == null ? Component.literal(r.school) : school.getDisplayName()).withStyle(r.level.colour));
            mob.setCustomNameVisible(true);
        }

        // The target is set after the mob joins the world. The UUID is recorded so alive() counts
        // the mob as part of the wave.
        world.addFreshEntityWithPassengers(mob);
        if (target != null) {
            mob.setTarget(target);
        }
        r.mobs.add(mob.getUUID());
        return mob;
    }

    /**
     * A rising boss starts RISE_DEPTH blocks below its spawn height and reaches it after
     * RISE_TICKS ticks.
     */
    private static final int RISE_TICKS = 40;
    private static final double RISE_DEPTH = 2.6;

    /**
     * Bosses currently rising, keyed by UUID, with their target height and ticks left. This map is
     * static and is not saved, which aura() accounts for after a restart.
     */
    private record Rising(Rift rift, double y, int left) {}
    private static final Map<UUID, Rising> RISING = new HashMap<>();

    /**
     * Freezes the boss, with no AI, no damage and no physics, so it can be moved through the
     * ground. It sinks the boss RISE_DEPTH blocks and registers it for tickRising. The aura flag
     * stays on for the boss's whole life; the rising flag marks the animation.
     */
    private static void rise(ServerLevel world, Rift r, Mob boss) {
        boss.getPersistentData().putBoolean("spell_atlas_rift_aura", true);
        boss.getPersistentData().putBoolean("spell_atlas_rising", true);
        boss.setNoAi(true);
        boss.setInvulnerable(true);
        boss.noPhysics = true;
        RISING.put(boss.getUUID(), new Rising(r, boss.getY(), RISE_TICKS));
        boss.setPos(boss.getX(), boss.getY() - RISE_DEPTH, boss.getZ());
        world.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.5F, 0.6F);
    }

    /**
     * Undoes every change made by rise() and places the boss at the given height.
     */
    private static void endRise(Mob boss, double y) {
        boss.getPersistentData().remove("spell_atlas_rising");
        boss.setNoAi(false);
        boss.setInvulnerable(false);
        boss.noPhysics = false;
        boss.setPos(boss.getX(), y, boss.getZ());
    }

    /**
     * Runs every server tick. It moves each rising boss toward its target height and plays
     * particles and sounds, then releases the boss when its ticks run out. Entries whose boss is
     * unloaded or dead are dropped.
     */
    private static void tickRising(ServerLevel world) {
        if (RISING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Rising>> it = RISING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Rising> entry = it.next();
            Rising rising = entry.getValue();
            // Dropping an entry leaves the boss's rising flag set; aura() finishes the rise once
            // the boss is seen again.
            if (!(world.getEntity(entry.getKey()) instanceof Mob boss) || !boss.isAlive()) {
                it.remove();
                continue;
            }
            int left = rising.left() - 1;
            // Cubic ease-out on progress t. For example, with 20 of 40 ticks left, t=0.5 and
            // eased=0.875, so the boss is 2.6×0.125≈0.33 blocks below its target.
            double t = 1 - (double) left / RISE_TICKS;
            double eased = 1 - Math.pow(1 - t, 3);
            boss.setPos(boss.getX(), rising.y() - RISE_DEPTH * (1 - eased), boss.getZ());
            boss.setDeltaMovement(Vec3.ZERO);

            Vector3f c = colour(rising.rift());
            double bx = boss.getX();
            double bz = boss.getZ();
            // Dust and block particles every third tick, and a charge sound every tenth tick whose
            // pitch rises from about 0.6 to 1.2 as t grows.
            if (left % 3 == 0) {
                Fx.send(world, "rise", new Vec3(bx, rising.y() + 0.1, bz), Fx.rgb(c), 0.8F, 5, 96);
            }
            BlockState ground = world.getBlockState(BlockPos.containing(bx, rising.y() - 1, bz));
            if (!ground.isAir() && left % 3 == 0) {
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), bx, rising.y() + 0.1, bz, 10, 0.8, 0.1, 0.8, 0.1);
            }
            if (left % 10 == 0) {
                world.playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 0.8F, 0.6F + (float) t * 0.6F);
            }
            if (left <= 0) {
                endRise(boss, rising.y());
                pulse(world, rising.rift(), true);
                Fx.send(world, "burst", new Vec3(bx, rising.y() + 1.0, bz), Fx.rgb(c), 2.0F, 0.4F, 96);
                world.playSound(null, boss.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1, 0.8F);
                it.remove();
            } else {
                entry.setValue(new Rising(rising.rift(), rising.y(), left));
            }
        }
    }

    /**
     * Draws effects around every loaded mob of this rift that has the aura flag, which means
     * guardians that went through rise().
     */
    private static void aura(ServerLevel world, Rift r, long time) {
        for (UUID u : r.mobs) {
            if (!(world.getEntity(u) instanceof Mob boss) || !boss.getPersistentData().getBoolean("spell_atlas_rift_aura")) {
                continue;
            }
            // A boss still flagged as rising but missing from RISING has lost its animation, for
            // example through a restart. It is assumed to sit RISE_DEPTH below its target and is
            // lifted and released at once.
            if (boss.getPersistentData().getBoolean("spell_atlas_rising") && !RISING.containsKey(u)) {
                endRise(boss, boss.getY() + RISE_DEPTH);
                continue;
            }
            Vector3f c = colour(r);
            double rad = boss.getBbWidth() * 0.5 + 0.7;
            double h = boss.getBbHeight();
            Fx.send(world, "spiral", boss.position(), Fx.rgb(c), (float) rad, (float) h, 64);
            // tickVisuals calls this only on ticks where time % 4 == 1, so time % 8 == 1 is true
            // on every second call.
            if (time % 8 == 1) {
                Fx.send(world, "ring", boss.position().add(0, 0.05, 0), Fx.rgb(c),
                        (float) (rad + 0.4), (float) (-time * 0.08), 64);
            }
        }
    }

    /**
     * Closing effects are skipped when the rift's chunk is not loaded.
     */
    private static void implode(ServerLevel world, Rift r) {
        if (!world.isLoaded(r.pos)) {
            return;
        }
        Fx.send(world, "implode", new Vec3(r.pos.getX() + 0.5, r.pos.getY() + 1.5, r.pos.getZ() + 0.5),
                Fx.rgb(colour(r)), 4.0F, 0.5F, 96);
        Fx.send(world, "shockwave", new Vec3(r.pos.getX() + 0.5, r.pos.getY() + 0.2, r.pos.getZ() + 0.5),
                Fx.rgb(colour(r)), 14F, 0.3F, 96);
        world.playSound(null, r.pos, Sounds.RIFT_CLOSE.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
    }

    /**
     * Returns the tier of a rift-spawned entity, or null if it is not one. The stored ordinal is
     * clamped to 0..3 before indexing.
     */
    static Level riftLevel(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.contains("spell_atlas_rift")
                ? Level.values()[Mth.clamp(data.getInt("spell_atlas_rift_level"), 0, 3)] : null;
    }

    /**
     * Rift mobs keep their drops only with the Balance chance; otherwise the whole drop event is
     * cancelled. For example, a chance of 0.25 means drops are cancelled three times in four.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (riftLevel(event.getEntity()) == null) {
            return;
        }
        boolean guardian = event.getEntity().getPersistentData().getBoolean("spell_atlas_rift_guardian");
        if (event.getEntity().getRandom().nextDouble()
                >= (guardian ? Balance.d("anomaly.guardianDropChance") : Balance.d("anomaly.mobDropChance"))) {
            event.setCanceled(true);
        }
    }

    /**
     * Spell damage is scaled here, apart from the ATTACK_DAMAGE modifier. It is multiplied by the
     * tier's damage value, and for guardians also by the guardian factor.
     */
    @SubscribeEvent
    public static void onSpellDamage(SpellDamageEvent event) {
        Entity caster = event.getSpellDamageSource().getEntity();
        Level level = caster == null ? null : riftLevel(caster);
        if (level != null) {
            boolean guardian = caster.getPersistentData().getBoolean("spell_atlas_rift_guardian");
            event.setAmount((float) (event.getAmount() * level.damage()
                    * (guardian ? Balance.d("anomaly.guardianDamage") : 1)));
        }
    }

    /**
     * Client-side entities are skipped, so the extra levels are added only on the server.
     */
    @SubscribeEvent
    public static void onSpellLevel(ModifySpellLevelEvent event) {
        if (event.getEntity() == null || event.getEntity().level().isClientSide()) {
            return;
        }
        Level level = riftLevel(event.getEntity());
        if (level != null && level.spellLevels() > 0) {
            event.addLevels(level.spellLevels());
        }
    }

    /**
     * Adds a permanent modifier with ADD_MULTIPLIED_BASE, so a factor f becomes a bonus of f-1
     * times the base value. For example, health 3.0 passes 2.0 and triples base health. Factors of
     * 1 or below add nothing, and the shared modifier id is reused across attributes.
     */
    private static void boost(Mob mob, Holder<Attribute> attribute, double amount) {
        AttributeInstance a = mob.getAttribute(attribute);
        if (a != null && amount > 0) {
            a.addPermanentModifier(new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("spell_atlas", "anomaly"),
                    amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Closest non-spectator player in this level strictly inside range, or null.
     */
    private static ServerPlayer nearestPlayer(ServerLevel world, BlockPos pos, double range) {
        ServerPlayer best = null;
        double bestD = range * range;
        for (ServerPlayer p : world.players()) {
            double d = p.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            if (!p.isSpectator() && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Counts living wave mobs and removes the UUIDs of mobs that have died. It iterates a copy
     * because it removes from r.mobs. While the rift's chunk is unloaded, a missing entity may
     * simply be unloaded, so it still counts as alive and is kept. Once loaded, a missing entity
     * is treated as gone.
     */
    private static int alive(ServerLevel world, Rift r) {
        int n = 0;
        for (UUID u : List.copyOf(r.mobs)) {
            Entity e = world.getEntity(u);
            if (e == null) {
                if (!world.isLoaded(r.pos)) {
                    n++;
                } else {
                    r.mobs.remove(u);
                }
            } else if (e.isAlive()) {
                n++;
            } else {
                r.mobs.remove(u);
            }
        }
        return n;
    }

    /**
     * The school's display colour, or the fallback colour when the school or its colour is
     * missing, split into 0..1 channels. For example, 0xFF8000 gives (1.0, 0.502, 0.0).
     */
    private static Vector3f colour(Rift r) {
        int colour = 0xB050FF;
        ResourceLocation rl = ResourceLocation.tryParse(r.school);
        SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
        if (school != null && school.getDisplayName().getStyle().getColor() != null) {
            colour = school.getDisplayName().getStyle().getColor().getValue();
        }
        return new Vector3f((colour >> 16 & 0xFF) / 255f, (colour >> 8 & 0xFF) / 255f, (colour & 0xFF) / 255f);
    }

    /**
     * Ambient rift effects: rotating ground and vortex effects through Fx, an occasional enchant
     * shimmer, and a tall beam.
     */
    private static void visuals(ServerLevel world, Rift r, long time) {
        double cx = r.pos.getX() + 0.5;
        double cy = r.pos.getY() + 0.1;
        double cz = r.pos.getZ() + 0.5;
        Vector3f c = colour(r);
        double turn = time * 0.05;
        Vec3 centre = new Vec3(cx, cy, cz);

        Fx.send(world, "wobblering", centre, Fx.rgb(c), 3.5F, (float) turn, 96);
        Fx.send(world, "vortex", centre.add(0, 1.5, 0), Fx.rgb(c), 2.2F, (float) turn, 96);
        Fx.send(world, "ring", centre.add(0, 0.05, 0), Fx.rgb(c), 1.6F, (float) (-turn * 1.6), 96);

        if (time % 12 == 1) {
            world.sendParticles(ParticleTypes.ENCHANT, cx, cy + 0.6, cz, 6, 2.5, 0.2, 2.5, 0.4);
        }

        // The beam is sent to each player within 256 blocks with the long-distance flag, so it
        // stays visible beyond normal particle range. It spans up to 48 blocks above the rift.
        for (ServerPlayer p : world.players()) {
            if (p.distanceToSqr(cx, cy, cz) < 256 * 256) {
                for (int i = 0; i < 6; i++) {
                    double h = world.random.nextDouble() * 48.0;
                    world.sendParticles(p, ParticleTypes.END_ROD, true, cx + (world.random.nextDouble() - 0.5) * 0.4,
                            cy + h, cz + (world.random.nextDouble() - 0.5) * 0.4, 1, 0, 0.05, 0, 0.02);
                    world.sendParticles(p, new DustParticleOptions(c, 2.5F), true, cx,
                            cy + world.random.nextDouble() * 48.0, cz, 1, 0.15, 0, 0.15, 0);
                }
            }
        }
    }

    /**
     * Guardian pulses are larger than wave pulses.
     */
    private static void pulse(ServerLevel world, Rift r, boolean guardian) {
        Fx.send(world, "shockwave", new Vec3(r.pos.getX() + 0.5, r.pos.getY() + 0.2, r.pos.getZ() + 0.5),
                Fx.rgb(colour(r)), guardian ? 12F : 8F, guardian ? 0.35F : 0.0F, 96);
    }

    /**
     * Runs every fourth tick for rifts whose chunk is loaded.
     */
    static void tickVisuals(MinecraftServer server) {
        ServerLevel world = server.overworld();
        for (Rift r : get(server).rifts) {
            if (world.isLoaded(r.pos)) {
                visuals(world, r, server.getTickCount());
                aura(world, r, server.getTickCount());
            }
        }
    }

    /**
     * One-second step for a rift. It records participants, updates the boss bar and, while the
     * chunk is loaded, advances the wave state. Activation waits for a player within the
     * configured range. After that, once no wave mobs remain alive and a player is within 64
     * blocks for 4 straight seconds, it moves to the next wave, then the guardian, then
     * completion.
     */
    private void tickRift(ServerLevel world, Rift r) {
        int colour = 0xB050FF;
        ResourceLocation rl = ResourceLocation.tryParse(r.school);
        SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
        if (school != null && school.getDisplayName().getStyle().getColor() != null) {
            colour = school.getDisplayName().getStyle().getColor().getValue();
        }
        boolean loaded = world.isLoaded(r.pos);
        if (loaded) {
            Vector3f c = new Vector3f((colour >> 16 & 0xFF) / 255f, (colour >> 8 & 0xFF) / 255f, (colour & 0xFF) / 255f);
            world.sendParticles(new DustParticleOptions(c, 2.0F), r.pos.getX() + 0.5, r.pos.getY() + 2,
                    r.pos.getZ() + 0.5, 20, 0.4, 2.0, 0.4, 0);
            world.sendParticles(ParticleTypes.PORTAL, r.pos.getX() + 0.5, r.pos.getY() + 1, r.pos.getZ() + 0.5, 10, 0.6, 1.0, 0.6, 0.5);
        }

        double near = AtlasConfig.ANOMALY_ACTIVATE_RANGE.get();
        // Any non-spectator within 48 blocks joins the participant set; setDirty runs only when
        // the player is new.
        for (ServerPlayer p : world.players()) {
            if (!p.isSpectator() && p.distanceToSqr(r.pos.getX(), r.pos.getY(), r.pos.getZ()) < 48 * 48
                    && r.players.add(p.getUUID())) {
                setDirty();
            }
        }

        // The bar is made on demand because it is not saved.
        if (r.bar == null) {
            r.bar = new ServerBossEvent(Component.empty(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_6);
        }
        Component name = school == null ? Component.literal(r.school) : school.getDisplayName();
        r.bar.setName(r.wave == 0
                ? Component.translatable("spell_atlas.anomaly.bar_wait", name, r.level.display())
                : r.wave <= r.level.waves()
                ? Component.translatable("spell_atlas.anomaly.bar_wave", name, r.wave, r.level.waves())
                : Component.translatable("spell_atlas.anomaly.bar_guardian", name));
        // Progress is wave/(waves+1), clamped to at least 0.05. For example, with 3 waves: waiting
        // shows 0.05, wave 2 shows 0.5 and the guardian wave, 4, shows 1.0.
        r.bar.setProgress(Mth.clamp((float) r.wave / (r.level.waves() + 1), 0.05F, 1.0F));
        r.bar.setColor(r.level == Level.CATASTROPHE ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);

        // Players in this level within 64 blocks see the bar; everyone else is removed from it
        // every second.
        for (ServerPlayer p : world.getServer().getPlayerList().getPlayers()) {
            boolean in = p.level() == world && p.distanceToSqr(r.pos.getX(), r.pos.getY(), r.pos.getZ()) < 64 * 64;
            if (in) {
                r.bar.addPlayer(p);
            } else {
                r.bar.removePlayer(p);
            }
        }

        // Participants and the bar still update for unloaded rifts, but waves never advance
        // without the chunk.
        if (!loaded) {
            return;
        }

        // Activation happens only while the rift's chunk is loaded and a player is within
        // ANOMALY_ACTIVATE_RANGE. It starts wave 1 straight away.
        if (r.wave == 0) {
            if (nearestPlayer(world, r.pos, near) != null) {
                r.wave = 1;
                Fx.send(world, "burst", new Vec3(r.pos.getX() + 0.5, r.pos.getY() + 1.5, r.pos.getZ() + 0.5), Fx.rgb(colour(r)), 3.0F, 0.5F, 96);
                Fx.send(world, "implode", new Vec3(r.pos.getX() + 0.5, r.pos.getY() + 1.5, r.pos.getZ() + 0.5), Fx.rgb(colour(r)), 6.0F, 0.4F, 96);
                world.playSound(null, r.pos, Sounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
                spawnWave(world, r, false);
                sync(world.getServer());
            }
            return;
        }

        // Any living wave mob resets the calm counter, so the next wave needs 4 clear seconds in a
        // row.
        if (alive(world, r) > 0) {
            r.calm = 0;
            return;
        }
        // Without a player within 64 blocks the calm counter pauses instead of resetting.
        if (nearestPlayer(world, r.pos, 64) == null) {
            return;
        }
        if (++r.calm < 4) {
            return;
        }
        r.calm = 0;

        // With 2 waves, the order is: wave 1, wave 2, wave 3 as guardian, then complete once the
        // guardian wave is cleared.
        if (r.wave < r.level.waves()) {
            r.wave++;
            spawnWave(world, r, false);
        } else if (r.wave == r.level.waves()) {
            r.wave++;
            spawnWave(world, r, true);
        } else {
            complete(world, r, school);
        }
        sync(world.getServer());
    }

    /**
     * Rewards participants and removes the rift. Only participants who are online, in this level
     * and within 96 blocks are rewarded. Each multiplier uses the tier's reward value m.
     */
    private void complete(ServerLevel world, Rift r, SchoolType school) {
        MinecraftServer server = world.getServer();
        double m = r.level.reward();
        for (UUID u : r.players) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null || p.level() != world || p.distanceToSqr(r.pos.getX(), r.pos.getY(), r.pos.getZ()) > 96 * 96) {
                continue;
            }
            // Points are rounded. For example, 100 points with m=1.5 gives 150.
            ShopEffects.award(p, (int) Math.round(Balance.d("anomaly.points") * m), "anomaly");
            // Affinity and scrolls need a school that still resolves in the registry. Loot rolls
            // and bonuses are given in any case.
            if (school != null) {
                Affinity.add(p, r.school, Balance.d("anomaly.affinity") * m, true);
                int scrolls = r.level.scrolls(p.getRandom());
                for (int i = 0; i < scrolls; i++) {
                    giveScroll(p, school, r.level.scrollRarity());
                }
            }
            for (int i = 0; i < r.level.lootRolls(); i++) {
                Rewards.roll(p, "rewards/anomaly");
            }
            Rewards.bonus(p, "anomaly", r.level.ordinal());
            // The chance of an extra elite roll also scales with m.
            if (p.getRandom().nextDouble() < Balance.d("anomaly.rareChance") * m) {
                Rewards.roll(p, "rewards/elite");
                p.sendSystemMessage(Component.translatable("spell_atlas.anomaly.rare").withStyle(ChatFormatting.GOLD));
            }
            p.sendSystemMessage(Component.translatable("spell_atlas.anomaly.closed_you",
                    school == null ? Component.literal(r.school) : school.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        world.playSound(null, r.pos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1, 1);
        implode(world, r);
        if (r.bar != null) {
            r.bar.removeAllPlayers();
        }
        rifts.remove(r);
        setDirty();
    }

    /**
     * Gives one scroll of a random lootable spell from the school; nothing is given if the school
     * has none. A full inventory drops the scroll at the player.
     */
    private static void giveScroll(ServerPlayer player, SchoolType school, SpellRarity rarity) {
        List<AbstractSpell> pool = AtlasSpells.forSchool(school).stream().filter(AbstractSpell::allowLooting).toList();
        if (pool.isEmpty()) {
            return;
        }
        AbstractSpell spell = pool.get(player.getRandom().nextInt(pool.size()));
        // The level for the rarity is kept within the spell's own min and max.
        int level = Math.max(spell.getMinLevel(), Math.min(spell.getMaxLevel(),
                AtlasSpells.minLevelForRarity(spell, rarity)));
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(spell, level, scroll));
        if (!player.getInventory().add(scroll)) {
            player.drop(scroll, false);
        }
    }

    /**
     * Tick cadence for all rift work: rising bosses every tick, visuals every 4 ticks, rift logic
     * every 20 ticks at offset 3, and scheduling every 200 ticks at offset 3. Scheduling therefore
     * runs on the same tick as the rift logic, after it.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!AtlasConfig.ANOMALIES.get()) {
            return;
        }
        tickRising(server.overworld());
        if (server.getTickCount() % 4 == 1) {
            tickVisuals(server);
        }
        if (server.getTickCount() % 20 != 3) {
            return;
        }

        Anomalies a = get(server);
        ServerLevel world = server.overworld();
        // Iterates a copy because complete() removes rifts during the loop.
        for (Rift r : List.copyOf(a.rifts)) {
            a.tickRift(world, r);
        }

        if (server.getTickCount() % 200 != 3) {
            return;
        }
        int today = Challenges.day();
        // First scheduling after a new instance: the next rift day is set a random gap from today.
        if (a.nextDay < 0) {
            a.nextDay = today + a.gap(world.getRandom());
            a.setDirty();
        }

        List<ServerPlayer> players = world.players().stream().filter(p -> !p.isSpectator()).toList();
        // A rift opens only when its day has come, at least one non-spectator is in the overworld
        // and fewer than the configured maximum are open.
        if (today >= a.nextDay && !players.isEmpty() && a.rifts.size() < AtlasConfig.ANOMALY_MAX_OPEN.get()) {
            List<ServerPlayer> chosen = players;
            if (AtlasConfig.ANOMALY_READINESS.get()) {
                // During the grace period the schedule is moved to the first day after it, with no
                // rift opened.
                if (today < AtlasConfig.ANOMALY_GRACE_DAYS.get()) {
                    a.nextDay = AtlasConfig.ANOMALY_GRACE_DAYS.get();
                    a.setDirty();
                    return;
                }
                // Only players with a readiness tier of 0 or more can be chosen. If none qualify,
                // the check repeats tomorrow.
                chosen = players.stream().filter(p -> readiness(p) >= 0).toList();
                if (chosen.isEmpty()) {
                    a.nextDay = today + 1;
                    a.setDirty();
                    return;
                }
            }
            ServerPlayer target = chosen.get(world.getRandom().nextInt(chosen.size()));
            // The chosen player's readiness caps the tier. The next day is rescheduled whether or
            // not openNear found a place.
            a.openNear(target, null, null, false, AtlasConfig.ANOMALY_READINESS.get() ? readiness(target) : 3);
            a.nextDay = today + a.gap(world.getRandom());
            a.setDirty();
        }
    }

    /**
     * Each joining player receives the current rift list and, if needed, a readiness notice.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, payload(player.server));
            tellReadiness(player, true);
        }
    }

    public static void sync(MinecraftServer server) {
        PacketDistributor.sendToAllPlayers(payload(server));
    }

    /**
     * Pads the readiness thresholds to exactly four entries by repeating the last, or 1 if none
     * are configured. For example, [10] becomes [10,10,10,10], and longer lists are cut to four.
     */
    private static AtlasPayloads.Rifts payload(MinecraftServer server) {
        List<Integer> need = new ArrayList<>(AtlasConfig.ANOMALY_READINESS_SPELLS.get());
        while (need.size() < 4) {
            need.add(need.isEmpty() ? 1 : need.get(need.size() - 1));
        }
        return new AtlasPayloads.Rifts(AtlasConfig.ANOMALIES.get(), get(server).views(),
                AtlasConfig.ANOMALY_READINESS.get(), List.copyOf(need.subList(0, 4)));
    }

    /**
     * Tells a player when their readiness tier rises. riftsSeen stores the highest mark already
     * handled, and 0 means none yet. On login it acts only for a player who has none; it records
     * the mark silently if a tier is already unlocked, or sends the locked message otherwise.
     */
    static void tellReadiness(ServerPlayer player, boolean login) {
        if (!AtlasConfig.ANOMALIES.get() || !AtlasConfig.ANOMALY_READINESS.get()) {
            return;
        }
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        int cap = readiness(player);
        // Mark is tier+2, so -1 maps to 1 and tier 3 maps to 5. For example, riftsSeen 2 (tier 0
        // told) and a new tier of 1 gives mark 3, which names MEDIUM in the message.
        int mark = cap + 2;
        if (mark <= data.riftsSeen() || (login && data.riftsSeen() != 0)) {
            return;
        }
        boolean silent = login && cap >= 0;
        data.riftsSeen(mark);
        player.setData(SpellAtlas.DISCOVERED, data);
        if (!silent) {
            player.sendSystemMessage((cap < 0
                            ? Component.translatable("spell_atlas.anomaly.ready.chat_locked")
                            : Component.translatable("spell_atlas.anomaly.ready.chat_unlocked",
                            Level.values()[cap].display()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Needs both the Enemy interface and the rift tag that spawnOne writes.
     */
    public static boolean isRiftMob(Entity entity) {
        return entity instanceof Enemy && entity.getPersistentData().contains("spell_atlas_rift");
    }
}
