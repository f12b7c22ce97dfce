package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The two rolling goal lines in the atlas — weekly ones that reset with the server
    week, and daily ones that reset with the day. Both are generated deterministically
    per period (a seeded random roll over a fixed pool, so everyone shares the same
    goals) and tracked per player; finishing one pays out rewards, experience and points. */
public final class Challenges {
    /** The vocabulary of weekly goals. */
    public static final List<String> KINDS = List.of("cast_school", "discover", "kill_school", "mastery", "damage", "cast_daily", "kill_mob", "react", "study", "loot_chest", "inscribe", "cast_rare");

    /** The slice of the vocabulary that also goes daily — everything but mastery. */
    public static final List<String> DAILY_KINDS = List.of("cast_school", "discover", "kill_school", "damage", "cast_daily", "kill_mob", "react", "study", "loot_chest", "inscribe", "cast_rare");

    /** A goal kind registered by other code: its id, whether it may also roll on the daily
        line, and how its daily and weekly targets roll. */
    public record Kind(String id, boolean daily, ToIntFunction<Random> dailyTarget, ToIntFunction<Random> weeklyTarget) {}
    /**
     * Copy-on-write, so the stream reads in make() and registerKind() can run while a kind is
     * being added. Ids are unique, and the first registration of an id wins.
     */
    private static final List<Kind> EXTRA = new CopyOnWriteArrayList<>();
    public static void registerKind(Kind kind) {
        // Both cached rolls are dropped so the new kind can appear right away. Adding a kind
        // reshuffles the current week's and day's goals, because the pool that is shuffled has
        // changed.
        if (EXTRA.stream().noneMatch(k -> k.id().equals(kind.id()))) { EXTRA.add(kind); invalidate(); }
    }

    /** school holds the school id for the school-bound kinds and the mob id for kill_mob; empty otherwise. */
    public record Challenge(String kind, String school, int target) {}

    /** Players whose progress changed and still need a sync. */
    static final Set<UUID> DIRTY = new HashSet<>();

    private static int cachedWeek = -1, cachedDay = -1;
    private static List<Challenge> cached, cachedDaily;

    private Challenges() {}

    /** The current day — the unit the daily line rolls on. */
    public static int day() {
        var server = ServerLifecycleHooks.getCurrentServer();
        // 24000 ticks per day. With no server running, this is day 0.
        return server == null ? 0 : (int) (server.overworld().getDayTime() / 24000L);
    }

    /** The current week number — the unit the weekly line rolls on. */
    public static int week() {
        // Days 0 to 6 are week 0, and days 7 to 13 are week 1.
        return day() / 7;
    }

    /** Pure generation for a period from the given kind pool, schools and mobs. */
    private static List<Challenge> make(Random r, List<String> kindPool, int count,
            List<String> schools, List<String> mobs, boolean daily) {
        var kinds = new ArrayList<>(kindPool);
        // The daily line only takes registered kinds marked daily. EXTRA keeps its registration
        // order, so this step stays deterministic.
        for (Kind k : EXTRA) if (!daily || k.daily()) kinds.add(k.id());
        // This also removes registered kinds whose id ends in "_school", because nothing could
        // fill their school.
        if (schools.isEmpty()) kinds.removeIf(k -> k.endsWith("_school"));
        // kill_mob only when the mob pool is non-empty — never a goal that can't be progressed
        if (mobs.isEmpty()) kinds.remove("kill_mob");
        // The same seed with the same pool, schools and mobs always gives the same order. This is
        // why schools() and mobs() sort their results.
        Collections.shuffle(kinds, r);
        var out = new ArrayList<Challenge>();
        // A count larger than the pool yields every kind once, and a count of 0 yields no goals.
        for (var kind : kinds.subList(0, Math.min(count, kinds.size()))) {
            // Draws are taken in a fixed order: shuffle, then the school or mob pick, then the
            // target. Reordering them changes every later goal of the period.
            String school = kind.endsWith("_school") ? schools.get(r.nextInt(schools.size()))
                    : kind.equals("kill_mob") ? mobs.get(r.nextInt(mobs.size())) : "";
            // registered kinds roll their own target, at least 1
            Kind extra = EXTRA.stream().filter(k -> k.id().equals(kind)).findFirst().orElse(null);
            // Registered kinds never fall into the switches below. Their rolled target is raised
            // to at least 1.
            int target = extra != null
                ? Math.max(1, (daily ? extra.dailyTarget() : extra.weeklyTarget()).applyAsInt(r))
                : daily ? switch (kind) {   // dailies are quick to land; weeklies ask for a week's worth
                // nextInt(3) is 0, 1 or 2, so the target is 10, 15 or 20.
                case "cast_school" -> 10 + r.nextInt(3) * 5;     // 10-20 casts
                case "discover" -> 1;
                case "kill_school" -> 4 + r.nextInt(3) * 2;      // 4-8
                case "damage" -> 400 + r.nextInt(4) * 100;       // 400-700
                case "kill_mob" -> 2 + r.nextInt(2);             // 2-3
                case "react" -> 4 + r.nextInt(3);                // 4-6
                case "study" -> 2;
                case "loot_chest" -> 3 + r.nextInt(2);          // 3-4
                case "inscribe" -> 1;
                case "cast_rare" -> 5 + r.nextInt(4);            // 5-8
                default -> 4 + r.nextInt(3) * 2;                 // 4-8
            }
            : switch (kind) {
                // nextInt(6) is 0 to 5, so the target is 50, 60 and so on up to 100.
                case "cast_school" -> 50 + r.nextInt(6) * 10;   // 50-100 casts
                case "discover" -> 2 + r.nextInt(3);             // 2-4
                case "kill_school" -> 15 + r.nextInt(4) * 5;     // 15-30
                case "mastery" -> 1 + r.nextInt(2);              // 1-2
                case "damage" -> 2000 + r.nextInt(5) * 500;      // 2000-4000
                case "kill_mob" -> 5 + r.nextInt(6);             // 5-10
                case "react" -> 15 + r.nextInt(3) * 5;           // 15-25
                case "study" -> 5 + r.nextInt(4);                // 5-8
                case "loot_chest" -> 10 + r.nextInt(6);          // 10-15
                case "inscribe" -> 2 + r.nextInt(2);             // 2-3
                case "cast_rare" -> 20 + r.nextInt(3) * 5;       // 20-30
                default -> 15 + r.nextInt(3) * 5;                // 15-25
            };
            out.add(new Challenge(kind, school, target));
        }
        return out;
    }

    /** The weekly roll for a week, deterministically. */
    static List<Challenge> generate(int week, int count, List<String> schools) {
        return generate(week, count, schools, List.of());
    }

    static List<Challenge> generate(int week, int count, List<String> schools, List<String> mobs) {
        // For week 2 the seed is 2 * 7919 + 13 = 15851. The daily seed uses different constants,
        // so day n and week n don't share a roll.
        return make(new Random(week * 7919L + 13L), KINDS, count, schools, mobs, false);
    }

    /** The daily roll for a day, deterministically — seeded differently from the weekly one. */
    static List<Challenge> generateDaily(int day, int count, List<String> schools) {
        return generateDaily(day, count, schools, List.of());
    }

    static List<Challenge> generateDaily(int day, int count, List<String> schools, List<String> mobs) {
        return make(new Random(day * 104729L + 71L), DAILY_KINDS, count, schools, mobs, true);
    }

    /** Mob types killed on this server, sorted so every player rolls the same pool. */
    private static List<String> mobs() {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return List.of();
        // The list is rebuilt and sorted so that set iteration order can't change the roll.
        var out = new ArrayList<>(Bestiary.get(server).killedTypes());
        // drop ids that don't parse or don't name a registered entity type
        out.removeIf(t -> ResourceLocation.tryParse(t) == null
                || !BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(t)));
        Collections.sort(out);
        return out;
    }

    /** Schools a goal can target — only ones with at least five spells. */
    private static List<String> schools() {
        var schools = new ArrayList<String>();
        for (var school : SchoolRegistry.REGISTRY)
            if (AtlasSpells.forSchool(school).size() >= 5)
                schools.add(school.getId().toString());
        Collections.sort(schools);
        return schools;
    }

    public static List<Challenge> current() {
        if (!AtlasConfig.CHALLENGES.get()) return List.of();
        int w = week();
        // A cached roll is kept until the period changes or invalidate() runs. Mobs first killed
        // mid-week don't enter the pool before then.
        if (cached == null || w != cachedWeek) {
            cached = generate(w, AtlasConfig.CHALLENGE_COUNT.get(), schools(), mobs());
            cachedWeek = w;
        }
        return cached;
    }

    public static List<Challenge> daily() {
        if (!AtlasConfig.DAILY_CHALLENGES.get()) return List.of();
        int d = day();
        if (cachedDaily == null || d != cachedDay) {
            cachedDaily = generateDaily(d, AtlasConfig.DAILY_COUNT.get(), schools(), mobs());
            cachedDay = d;
        }
        return cachedDaily;
    }

    // drop both cached rolls so the next lookup regenerates them
    static void invalidate() { cached = cachedDaily = null; }

    /** Is `kind` one of the current rolls (today's or this week's)? Lets callers skip
        computing a progress delta nobody needs. */
    public static boolean has(String kind) {
        for (var c : current()) if (c.kind().equals(kind)) return true;
        for (var c : daily()) if (c.kind().equals(kind)) return true;
        return false;
    }

    // claimed keys carry their period + which line they came from, so a fresh entry can
    // prune whatever stamp THAT line has outlived — the other line's keys stay untouched
    static String prefix(boolean daily) { return daily ? "dchallenge:" : "wchallenge:"; }
    /**
     * Daily goal 0 on day 12 gives "dchallenge:12:0".
     */
    private static String key(boolean daily, int period, int index) { return prefix(daily) + period + ":" + index; }

    /** A matching event happened: bump whatever current goals match (empty school = any),
        on both lines. Only marks the player dirty when something actually advanced. */
    public static void progress(ServerPlayer player, String kind, String school, int amount) {
        // Zero and negative amounts are ignored, so progress never goes down.
        if (amount <= 0) return;
        // The non-short-circuit | makes sure the daily line is advanced even when the weekly one
        // changed.
        boolean changed = progress(player, kind, school, amount, false) | progress(player, kind, school, amount, true);
        if (changed) DIRTY.add(player.getUUID());
    }

    private static boolean progress(ServerPlayer player, String kind, String school, int amount, boolean daily) {
        var list = daily ? daily() : current();
        if (list.isEmpty()) return false;
        int period = daily ? day() : week();
        var data = player.getData(SpellAtlas.DISCOVERED);
        var progress = daily ? data.dailyProgress(period, list.size()) : data.progress(period, list.size());
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            var c = list.get(i);
            if (!c.kind().equals(kind)) continue;
            if (!c.school().isEmpty() && !c.school().equals(school)) continue;
            // Once a goal is claimed it is skipped, so its rewards can only be paid once per
            // period.
            if (data.claimed().contains(key(daily, period, i))) continue;
            // Progress is capped at the target. An unchanged value means nothing advanced, so the
            // player isn't marked dirty.
            int now = Math.min(c.target(), progress.get(i) + amount);
            if (now == progress.get(i)) continue;
            progress.set(i, now);
            changed = true;
            // Because of the cap and the claim check, this is reached only on the step that first
            // hits the target.
            if (now >= c.target()) {
                // prune this line's claims from earlier periods, then stamp this one
                String current = prefix(daily) + period + ":";
                data.claimed().removeIf(k -> k.startsWith(prefix(daily)) && !k.startsWith(current));
                data.claimed().add(key(daily, period, i));
                Rewards.roll(player, daily ? "rewards/daily" : "rewards/challenge");
                player.giveExperiencePoints(Balance.i(daily ? "challenges.dailyExperience" : "challenges.weeklyExperience"));
                ShopEffects.award(player, daily ? AtlasConfig.POINTS_DAILY.get() : AtlasConfig.POINTS_WEEKLY.get(), "challenge");
                TreePoints.award(player, Balance.i(daily ? "tree.daily" : "tree.weekly"), "challenge");
                if (!daily) {
                    if (Balance.i("challenges.weeklyScroll") > 0) Rewards.randomScroll(player);
                    if (player.getRandom().nextDouble() < AtlasConfig.SIGIL_WEEKLY_CHANCE.get()) ShopEffects.giveSigil(player);
                }
                player.sendSystemMessage(Component.translatable(daily ? "spell_atlas.challenge.done_daily" : "spell_atlas.challenge.done",
                    describe(c)).withStyle(ChatFormatting.GOLD));
                // a level-up ding and a firework over the player
                player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.2f);
                Celebrations.firework(player, Celebrations.CHALLENGE);
            }
        }
        // The modified data is written back only when something advanced.
        if (changed) player.setData(SpellAtlas.DISCOVERED, data);
        return changed;
    }

    /** Clear every challenge claim and this period's progress on both lines. */
    static void reset(ServerPlayer player) {
        var data = player.getData(SpellAtlas.DISCOVERED);
        data.claimed().removeIf(k -> k.startsWith(prefix(true)) || k.startsWith(prefix(false)));
        // Only the current week's and day's progress is zeroed, sized to the current rolls.
        data.progress(week(), current().size()).replaceAll(v -> 0);
        data.dailyProgress(day(), daily().size()).replaceAll(v -> 0);
        player.setData(SpellAtlas.DISCOVERED, data);
    }

    public static AtlasPayloads.Challenges view(ServerPlayer player) { return view(player, false); }

    public static AtlasPayloads.Challenges view(ServerPlayer player, boolean daily) {
        var list = daily ? daily() : current();
        int period = daily ? day() : week();
        var data = player.getData(SpellAtlas.DISCOVERED);
        var prog = daily ? data.dailyProgress(period, list.size()) : data.progress(period, list.size());
        var out = new ArrayList<AtlasPayloads.ChallengeView>();
        for (int i = 0; i < list.size(); i++)
            out.add(new AtlasPayloads.ChallengeView(list.get(i).kind(), list.get(i).school(),
                list.get(i).target(), prog.get(i), data.claimed().contains(key(daily, period, i))));
        return new AtlasPayloads.Challenges(daily, period, out);
    }

    public static Component describe(String kind, String school, int target) {
        Component schoolName = Component.empty();
        if (kind.equals("kill_mob")) {
            var rl = ResourceLocation.tryParse(school);
            // A mob id that doesn't parse or isn't registered is shown as raw text rather than
            // failing.
            schoolName = rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                ? BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription()
                : Component.literal(school);   // unknown id: show it as is
        } else if (!school.isEmpty()) {
            var rl = ResourceLocation.tryParse(school);
            var type = rl == null ? null : SchoolRegistry.getSchool(rl);
            schoolName = type == null ? Component.literal(school) : type.getDisplayName();
        }
        // The translation key is picked per kind and receives the target and the school or mob
        // name as arguments.
        return Component.translatable("spell_atlas.challenge." + kind, target, schoolName);
    }

    private static Component describe(Challenge c) { return describe(c.kind(), c.school(), c.target()); }
}
