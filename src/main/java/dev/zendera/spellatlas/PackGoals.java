/*
 * Loads goal definitions from data-pack json, keeps those whose required mods are installed, adds
 * generated goals for spell-adding mods, and tracks each player's progress toward them. Reloads
 * parse files into the loaded list and clear the cached active list, which active() rebuilds on
 * next use. Kill, chest, cast and discover hooks feed progress(), which updates counters in the
 * player's AtlasData, marks finished goals with a "goal:" claim key, grants rewards and pushes a
 * fresh view payload to the client. Datapack sync and reset also resend that view, and check()
 * reports inactive or unfinishable goals for admins.
 */
package dev.zendera.spellatlas;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Pack-placed goals. Anyone can drop a json into the data/&lt;ns&gt;
 * /spell_atlas_goals folder; the goal can name the mods it requires. Progress
 * comes in through {@link #progress} with one of the {@link #KINDS}.
 */
public final class PackGoals {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Supported kinds:
     * kill_entity - target is an entity id or an entity tag prefixed with '#',
     * loot_chest - target is a prefix of the loot table id,
     * discover_mod / cast_mod - target is a mod namespace.
     */
    public static final Set<String> KINDS = Set.of("kill_entity", "loot_chest", "discover_mod", "cast_mod");
    /** Points awarded for a goal that sets none. */
    public static final int DEFAULT_POINTS = 4;

    /**
     * count is at least 1 for parsed goals; order is the second sort key inside a mod; auto is
     * true only for goals built by autoGoals().
     */
    public record Goal(String id, List<String> mods, String kind, String target, int count, int points, int order, boolean auto) {
        /** Primary mod: the first required mod, or Iron's when none is required. */
        public String mod() { return mods.isEmpty() ? "irons_spellbooks" : mods.get(0); }
        /** All the mods the goal requires are installed. Iron's is always there. */
        boolean active() {
            // An empty mods list passes this loop, so a goal that requires nothing is always
            // active.
            for (String m : mods) if (!ModList.get().isLoaded(m)) return false;
            return true;
        }
    }

    /**
     * Replaced as a whole on each reload with an immutable list sorted by id; volatile so other
     * threads see the new list without locking.
     */
    private static volatile List<Goal> loaded = List.of();
    /**
     * Null until active() builds it, and again after invalidate(); a null here makes the next
     * active() call rebuild from loaded.
     */
    private static volatile List<Goal> cache;

    private PackGoals() {}

    // ---- loading ---------------------------------------------------------------

    public static final class Loader extends SimpleJsonResourceReloadListener {
        /**
         * Reads every json under the spell_atlas_goals folder of each namespace.
         */
        public Loader() { super(new Gson(), "spell_atlas_goals"); }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            List<Goal> list = new ArrayList<>();
            // Runs before any broken entry is reported to Validation for this section.
            Validation.loading("goals");
            // Each entry is parsed on its own, so one bad file drops only its goal.
            ConfigFiles.overlay("goals", files).forEach((id, json) -> {
                try {
                    list.add(parse(id, json.getAsJsonObject()));
                } catch (RuntimeException e) {
                    LOGGER.warn("Spell Atlas: pack goal {} is broken: {}", id, e.getMessage());
                    Validation.broken("goals", id, String.valueOf(e.getMessage()));
                }
            });
            // Sorting by id gives the same order whatever order the files arrived in.
            list.sort(Comparator.comparing(Goal::id));
            loaded = List.copyOf(list);
            // Without this, active() would keep returning goals from the previous reload.
            invalidate();
            LOGGER.info("Spell Atlas: {} pack goals loaded", list.size());
        }
    }

    /**
     * requires may be an array of mod ids or one string; when absent the goal needs no mods. count
     * is raised to at least 1 (a "count" of 0 becomes 1), points to at least 0, and order defaults
     * to 100.
     */
    static Goal parse(ResourceLocation id, JsonObject obj) {
        List<String> mods = new ArrayList<>();
        JsonElement req = obj.get("requires");
        if (req != null && req.isJsonArray()) req.getAsJsonArray().forEach(e -> mods.add(e.getAsString()));
        else if (req != null) mods.add(req.getAsString());
        // A missing kind makes obj.get return null and this call throw, which the loader reports
        // as a broken goal.
        String kind = obj.get("kind").getAsString();
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("unknown kind \"" + kind + "\"");
        String target = obj.get("target").getAsString();
        int count = obj.has("count") ? Math.max(1, obj.get("count").getAsInt()) : 1;
        int points = obj.has("points") ? Math.max(0, obj.get("points").getAsInt()) : DEFAULT_POINTS;
        int order = obj.has("order") ? obj.get("order").getAsInt() : 100;
        return new Goal(id.toString(), List.copyOf(mods), kind, target, count, points, order, false);
    }

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) { event.addListener(new Loader()); }

    /**
     * After datapack data is synced, each affected player gets the current goal view.
     */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) { event.getRelevantPlayers().forEach(PackGoals::send); }

    public static void invalidate() { cache = null; }

    /** Loaded goals whose mods are installed plus the automatic ones, sorted by mod name, order and id; cached until {@link #invalidate}. */
    public static List<Goal> active() {
        // Reading the field once into a local keeps a concurrent invalidate() from turning the
        // return value into null.
        List<Goal> out = cache;
        if (out != null) return out;
        out = new ArrayList<>();
        for (Goal g : loaded) if (g.active()) out.add(g);
        out.addAll(autoGoals());
        // Goals sort by display name of their primary mod, then order, then id; goals with no
        // requires sort under Iron's name.
        out.sort(Comparator.comparing((Goal g) -> modName(g.mod())).thenComparingInt(Goal::order).thenComparing(Goal::id));
        return cache = List.copyOf(out);
    }

    /** Two goals for every mod other than Iron's that adds at least two counted spells. */
    static List<Goal> autoGoals() {
        // When auto goals are off in config, only pack goals remain.
        if (!AtlasConfig.AUTO_PACK_GOALS.get()) return List.of();
        // TreeMap keeps namespaces sorted, so auto goals come out in namespace order.
        Map<String, Integer> spells = new TreeMap<>();
        for (AbstractSpell spell : AtlasSpells.all()) {
            String ns = spell.getSpellResource().getNamespace();
            if (!ns.equals("irons_spellbooks") && AtlasSpells.counts(spell)) spells.merge(ns, 1, Integer::sum);
        }
        List<Goal> out = new ArrayList<>();
        spells.forEach((namespace, count) -> {
            // Mods with fewer than two counted spells get no auto goals.
            if (count < 2) return;
            // The discover count is half the spell count, clamped to 2..10: 2 or 5 spells give 2,
            // 7 give 3, 30 give 10. Order 1 and 2 keep the discover goal before the cast goal of
            // the same mod.
            out.add(new Goal("spell_atlas:auto/discover/" + namespace, List.of(namespace), "discover_mod",
                    namespace, Math.max(2, Math.min(10, count / 2)), 3, 1, true));
            out.add(new Goal("spell_atlas:auto/cast/" + namespace, List.of(namespace), "cast_mod",
                    namespace, 50, 3, 2, true));
        });
        return out;
    }

    public static String modName(String modId) {
        // Falls back to the raw id when no mod with that id is loaded.
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getDisplayName()).orElse(modId);
    }

    /**
     * Includes goals whose mods are missing, unlike active().
     */
    static List<Goal> loadedGoals() { return loaded; }

    // ---- progress --------------------------------------------------------------

    /** Key in [AtlasData#claimed] marking a finished goal. */
    private static String claimKey(Goal g) { return "goal:" + g.id(); }

    public static boolean done(AtlasData data, Goal g) { return data.claimed().contains(claimKey(g)); }

    /** Adds progress to every unfinished active goal of the given kind whose target matches the key. */
    public static void progress(ServerPlayer player, String kind, String key, int amount) {
        if (!AtlasConfig.PACK_GOALS.get() || amount <= 0) return;
        List<Goal> goals = active();
        if (goals.isEmpty()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        boolean changed = false;
        for (Goal g : goals) {
            // Finished goals are skipped, so a claimed goal can never finish twice.
            if (!g.kind().equals(kind) || done(data, g)) continue;
            if (!matches(g, key)) continue;
            int now = Math.min(g.count(), data.goals().getOrDefault(g.id(), 0) + amount);
            data.goals().put(g.id(), now);
            changed = true;
            if (now >= g.count()) {
                data.claimed().add(claimKey(g));
                // After claiming, done() and view() rely on the claim key, so the counter is no
                // longer needed.
                data.goals().remove(g.id());
                finish(player, g);
            }
        }
        if (changed) {
            player.setData(SpellAtlas.DISCOVERED, data);
            send(player);
        }
    }

    /**
     * Kill goals with a leading '#' test tag membership, other kill goals and the mod kinds need
     * an exact match, and loot goals match by prefix: target "minecraft:chests/" matches
     * "minecraft:chests/simple_dungeon".
     */
    static boolean matches(Goal g, String key) {
        return switch (g.kind()) {
            case "kill_entity" -> g.target().startsWith("#")
                    ? entityInTag(key, g.target().substring(1))
                    : g.target().equals(key);
            case "loot_chest" -> key.startsWith(g.target());
            default -> g.target().equals(key);
        };
    }

    private static boolean entityInTag(String entityId, String tag) {
        ResourceLocation rl = ResourceLocation.tryParse(entityId);
        ResourceLocation t = ResourceLocation.tryParse(tag);
        // ENTITY_TYPE is a defaulted registry, so get on an unknown id would return the default
        // type; the containsKey check stops that from matching its tags.
        return rl != null && t != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                && BuiltInRegistries.ENTITY_TYPE.get(rl).is(TagKey.create(Registries.ENTITY_TYPE, t));
    }

    /**
     * Runs inside the progress loop for each goal that completes, before the player's data is
     * saved.
     */
    private static void finish(ServerPlayer player, Goal g) {
        Rewards.roll(player, "rewards/pack_goal");
        player.giveExperiencePoints(Balance.i("packGoals.experience"));
        ShopEffects.award(player, g.points(), "pack_goal");
        player.sendSystemMessage(Component.translatable("spell_atlas.goal.done",
                describe(g.kind(), g.target(), g.count())).withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.4f);
        Celebrations.firework(player, 0xFFD04A);
    }

    // ---- progress hooks --------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onKill(LivingDeathEvent event) {
        // Deaths of players never count toward kill goals.
        if (event.getEntity() instanceof Player) return;
        if (!AtlasConfig.PACK_GOALS.get()) return;
        // Null when no player stands behind the damage source, and then nothing is counted.
        ServerPlayer player = ReactionEvents.playerBehind(event.getSource().getEntity());
        if (player != null) progress(player, "kill_entity",
                BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString(), 1);
    }

    @SubscribeEvent
    public static void onOpenChest(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // RightClickBlock fires once per hand, so only the main hand is counted to avoid two
        // counts per click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof RandomizableContainer container)) return;
        // Vanilla clears the loot table once the container is filled, so a chest counts only on
        // the click that first rolls its loot; a Lootr chest keeps it, so it counts once per player.
        if (container.getLootTable() == null || LootrCompat.alreadyOpened(container, player)) return;
        // The full loot table id is passed so loot goals can match it by prefix.
        progress(player, "loot_chest", container.getLootTable().location().toString(), 1);
    }

    /** A spell was cast: counts toward cast_mod goals of the spell's namespace. */
    public static void onCast(ServerPlayer player, String spellId) {
        // Unparsable spell ids are ignored; only the namespace is used as the key.
        ResourceLocation rl = ResourceLocation.tryParse(spellId);
        if (rl != null) progress(player, "cast_mod", rl.getNamespace(), 1);
    }

    /** A spell was discovered: counts toward discover_mod goals of the spell's namespace. */
    public static void onDiscover(ServerPlayer player, String spellId) {
        // Same as onCast, but for discover_mod goals.
        ResourceLocation rl = ResourceLocation.tryParse(spellId);
        if (rl != null) progress(player, "discover_mod", rl.getNamespace(), 1);
    }

    // ---- data sent to the client -----------------------------------------------

    public static void send(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, view(player));
    }

    public static AtlasPayloads.PackGoals view(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<AtlasPayloads.GoalView> views = new ArrayList<>();
        // With pack goals turned off the client gets an empty list.
        if (AtlasConfig.PACK_GOALS.get()) {
            for (Goal g : active()) {
                boolean done = done(data, g);
                views.add(new AtlasPayloads.GoalView(g.id(), modName(g.mod()), g.kind(), g.target(),
                        targetLabel(g), g.count(),
                        done ? g.count() : data.goals().getOrDefault(g.id(), 0), done, g.points()));
            }
        }
        return new AtlasPayloads.PackGoals(views);
    }

    /** A printable goal name - not a raw namespace, not a tag symbol. */
    private static String targetLabel(Goal g) {
        return switch (g.kind()) {
            case "loot_chest" -> {
                // A target that is only a namespace, such as "mymod:", gets a path appended so it
                // parses and its namespace can be turned into a mod name.
                ResourceLocation rl = ResourceLocation.tryParse(g.target().endsWith(":") ? g.target() + "x" : g.target());
                yield rl == null ? g.target() : modName(rl.getNamespace());
            }
            // describe builds the entity or tag name itself.
            case "kill_entity" -> "";  // in the sentence itself
            default -> modName(g.target());
        };
    }

    /** Goal phrase built from kind, target and count. */
    public static Component describe(String kind, String target, int count) {
        return describe(kind, target, count, "");
    }

    /** Goal phrase with a prepared label; an empty label falls back to the mod name. */
    public static Component describe(String kind, String target, int count, String label) {
        Component what;
        if (kind.equals("kill_entity")) {
            ResourceLocation rl = ResourceLocation.tryParse(target.startsWith("#") ? "minecraft:pig" : target);
            // For a tag, the text after the first colon with underscores as spaces is shown:
            // "#mymod:big_bosses" gives "big bosses", and "#undead" (no colon) gives "undead". A
            // registered entity id uses the entity's own name; anything else is shown as written.
            what = target.startsWith("#")
                    ? Component.literal(target.substring(Math.max(target.indexOf(':'), 0) + 1).replace('_', ' '))
                    : rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                            ? BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription()
                            : Component.literal(target);
        } else {
            what = Component.literal(label.isEmpty() ? labelOf(kind, target) : label);
        }
        // The translation key is chosen per kind and gets the count and the name as arguments.
        return Component.translatable("spell_atlas.goal." + kind, count, what);
    }

    private static String labelOf(String kind, String target) {
        if (kind.equals("loot_chest")) {
            int colon = target.indexOf(':');
            // A colon at index 0 or no colon at all leaves the raw target as the label.
            return colon > 0 ? modName(target.substring(0, colon)) : target;
        }
        return modName(target);
    }

    public static void reset(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Only goal claims are removed; other claim keys in the set stay.
        data.claimed().removeIf(k -> k.startsWith("goal:"));
        data.goals().clear();
        player.setData(SpellAtlas.DISCOVERED, data);
        send(player);
    }

    // ---- admin -----------------------------------------------------------------

    static List<Validation.Problem> check() {
        List<Validation.Problem> out = new ArrayList<>();
        // Each id is reported at most once; later entries with the same id are skipped.
        Set<String> seen = new LinkedHashSet<>();
        for (Goal g : loaded) {
            String where = "goals/" + g.id();
            if (!seen.add(g.id())) continue;
            // An inactive goal gets one INFO entry and no further checks.
            if (!g.active()) {
                out.add(new Validation.Problem(Validation.Level.INFO, where,
                        "inactive: " + String.join(", ", g.mods()) + " is not installed"));
                continue;
            }
            // Tag targets and loot_chest targets are not checked here.
            if (g.kind().equals("kill_entity") && !g.target().startsWith("#")) {
                ResourceLocation rl = ResourceLocation.tryParse(g.target());
                if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                    out.add(new Validation.Problem(Validation.Level.WARNING, where,
                            "entity \"" + g.target() + "\" does not exist; the goal cannot be finished"));
                }
            }
            if (g.kind().equals("discover_mod") || g.kind().equals("cast_mod")) {
                // The goal can only progress if some registered spell lives in the target
                // namespace.
                boolean any = AtlasSpells.all().stream()
                        .anyMatch(s -> s.getSpellResource().getNamespace().equals(g.target()));
                if (!any) {
                    out.add(new Validation.Problem(Validation.Level.WARNING, where,
                            "mod \"" + g.target() + "\" adds no spells to the atlas; the goal cannot be finished"));
                }
            }
        }
        return out;
    }

    /** Display names of the mods of all active goals. */
    public static Set<String> modsInUse() {
        // A TreeSet gives sorted names without duplicates; only each goal's primary mod is
        // counted.
        Set<String> mods = new TreeSet<>();
        active().forEach(g -> mods.add(modName(g.mod())));
        return mods;
    }
}
