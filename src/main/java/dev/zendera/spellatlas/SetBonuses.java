package dev.zendera.spellatlas;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.slf4j.Logger;

/**
 * Gear sets: wear N pieces of one set, gain a bonus (power, mana pool, or cooldown
 * reduction for a school). Datapack JSONs at {@code data/<ns>/spell_atlas_sets/<name>.json}:
 * <pre>
 * {
 *   "items": ["mage:wizard_hat", "mage:wizard_robes", "mage:wizard_boots"],
 *   "bonuses": [
 *     {"pieces": 2, "school": "ars_nouveau:abjuration", "power": 0.20},
 *     {"pieces": 3, "mana": 40}
 *   ]
 * }
 * </pre>
 * Optional fields: {@code title}, {@code text}, {@code icon}, {@code spells} and {@code order}.
 * {@code school} accepts {@code "a|b"} alternatives (first installed wins) and is
 * omitted for a general mana bonus. Only equipped items count, and bonuses
 * are transient attribute modifiers on the ServerPlayer.
 */
public final class SetBonuses {
    private static final Logger LOGGER = LogUtils.getLogger();

    private SetBonuses() {}

    /** One threshold bonus within a set. */
    public record Bonus(int pieces, String school, double power, double mana, double cooldown) {
        // `school` is a school id ("ars_nouveau:ender"), or "a|b" alternatives
        // that resolve() narrows down to one.
        static final Codec<Bonus> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("pieces").forGetter(Bonus::pieces),
                Codec.STRING.optionalFieldOf("school", "").forGetter(Bonus::school),
                Codec.DOUBLE.optionalFieldOf("power", 0D).forGetter(Bonus::power),
                Codec.DOUBLE.optionalFieldOf("mana", 0D).forGetter(Bonus::mana),
                Codec.DOUBLE.optionalFieldOf("cooldown", 0D).forGetter(Bonus::cooldown)
        ).apply(i, Bonus::new));
        public static final StreamCodec<ByteBuf, Bonus> STREAM_CODEC = StreamCodec.of(
                (buf, b) -> {
                    // The field order here must match the decoder below exactly; adding or
                    // reordering a field means changing both sides together.
                    ByteBufCodecs.VAR_INT.encode(buf, b.pieces());
                    ByteBufCodecs.STRING_UTF8.encode(buf, b.school());
                    buf.writeDouble(b.power());
                    buf.writeDouble(b.mana());
                    buf.writeDouble(b.cooldown());
                },
                buf -> new Bonus(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readDouble(), buf.readDouble(), buf.readDouble())
        );
    }

    /** One set for sync/serving. {@code bonuses} are already school-resolved. */
    public record GearSet(String id, List<String> items, List<Bonus> bonuses, String title, String text, String icon,
                          List<String> spells, int order) {
        public static final int DEFAULT_ORDER = 100;
        public static final StreamCodec<ByteBuf, GearSet> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    // The write order must mirror the decode lambda field for field: id, items,
                    // bonuses, title, text, icon, spells, order.
                    ByteBufCodecs.STRING_UTF8.encode(buf, s.id());
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, s.items());
                    Bonus.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, s.bonuses());
                    ByteBufCodecs.STRING_UTF8.encode(buf, s.title());
                    ByteBufCodecs.STRING_UTF8.encode(buf, s.text());
                    ByteBufCodecs.STRING_UTF8.encode(buf, s.icon());
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, s.spells());
                    ByteBufCodecs.VAR_INT.encode(buf, s.order());
                },
                buf -> new GearSet(ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                        Bonus.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf))
        );

        public GearSet(String id, List<String> items, List<Bonus> bonuses) {
            // These defaults match the optional-field defaults in Def.CODEC, so a short-built set
            // equals one parsed from JSON with those fields left out.
            this(id, items, bonuses, "", "", "", List.of(), DEFAULT_ORDER);
        }
    }

    /** Wire shape of a datapack/config file; identity is the registry id. */
    private record Def(List<String> items, List<Bonus> bonuses, String title, String text, String icon,
                       List<String> spells, int order) {
        static final Codec<Def> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("items").forGetter(Def::items),
                Bonus.CODEC.listOf().fieldOf("bonuses").forGetter(Def::bonuses),
                Codec.STRING.optionalFieldOf("title", "").forGetter(Def::title),
                Codec.STRING.optionalFieldOf("text", "").forGetter(Def::text),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Def::icon),
                Codec.STRING.listOf().optionalFieldOf("spells", List.of()).forGetter(Def::spells),
                Codec.INT.optionalFieldOf("order", GearSet.DEFAULT_ORDER).forGetter(Def::order)
        ).apply(i, Def::new));
    }

    /**
     * These lists are replaced whole and never mutated, so volatile reads always see a complete
     * list.
     */
    private static volatile List<GearSet> loaded = List.of();
    /** Set ids the config overlay dropped or switched off with "enabled": false. */
    private static volatile List<String> disabled = List.of();

    /** {@code "a|b"} schools resolve to the first installed (or empty) id; a bare id passes through. */
    static Bonus resolve(Bonus b) {
        if (!b.school().contains("|")) return b;
        // The -1 limit keeps trailing empty parts, so "x:fire|" gives ["x:fire", ""]. An empty
        // alternative is a deliberate choice of the general bonus.
        String[] alts = b.school().split("\\|", -1);
        String pick = alts[0];
        for (String a : alts) {
            // The first alternative that is empty or installed wins. If none matches, the pick
            // stays alts[0], so "a:x|b:y" with neither installed resolves to "a:x".
            if (a.isEmpty() || Validation.school(a).equals("installed")) {
                pick = a;
                break;
            }
        }
        return new Bonus(b.pieces(), pick, b.power(), b.mana(), b.cooldown());
    }

    /** Set ids the config overlay dropped or switched off with "enabled": false. */
    public static List<String> disabled() {
        return disabled;
    }

    /** Every parsed set, before the integration filter. */
    static List<GearSet> loadedAll() {
        return loaded;
    }

    /** The ACTIVE sets. Cached; invalidate on reload or if the integrations change. */
    private static volatile List<GearSet> active;

    public static List<GearSet> sets() {
        List<GearSet> a = active;
        if (a == null) {
            List<GearSet> kept = new ArrayList<>();
            for (GearSet set : loaded) {
                // Items here already passed tryParse in rebuild, so parse does not meet malformed
                // ids.
                List<String> items = set.items().stream()
                        .filter(i -> AtlasSpells.allowed(ResourceLocation.parse(i).getNamespace()))
                        .toList();
                // The original record is reused when no item was filtered out. A set whose items
                // are all disallowed is dropped.
                if (!items.isEmpty()) kept.add(items.size() == set.items().size() ? set
                        : new GearSet(set.id(), items, set.bonuses(), set.title(), set.text(), set.icon(),
                        set.spells(), set.order()));
            }
            // Concurrent callers may each build and store the list; every build reads the same
            // loaded, so whichever write wins gives the same view.
            a = List.copyOf(kept);
            active = a;
        }
        return a;
    }

    /** Test-only: decode a set JSON through the same codec the loader uses. */
    static GearSet parseForTest(JsonElement json) {
        Def def = Def.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json)
                .getOrThrow(IllegalStateException::new);
        return new GearSet("test", def.items(), def.bonuses(), def.title(), def.text(), def.icon(), def.spells(),
                def.order());
    }

    /** Sorts by {@code order}, then by id. */
    static void sort(List<GearSet> list) {
        // Tie-breaking on id keeps equal-order sets in a stable order across reloads.
        list.sort(Comparator.comparingInt(GearSet::order).thenComparing(GearSet::id));
    }

    /** Drops the cached active sets; call when the integration filter changes. */
    public static void invalidate() {
        active = null;
    }

    /** Pieces of {@code set} the player has equipped. */
    public static int worn(Player player, GearSet set) {
        int n = 0;
        for (String item : set.items()) {
            // The break counts each listed item at most once, however many slots hold it; worn can
            // never exceed items().size().
            for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                var stack = player.getItemBySlot(slot);
                if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** Reads the datapack sets; the config overlay is applied on top in rebuild(). */
    public static final class Loader extends SimpleJsonResourceReloadListener {
        public Loader() {
            super(new Gson(), "spell_atlas_sets");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            // The raw files are kept so reloadFromConfig can reapply the overlay without a
            // datapack reload.
            datapackFiles = Map.copyOf(files);
            rebuild(datapackFiles);
        }
    }

    private static volatile Map<ResourceLocation, JsonElement> datapackFiles = Map.of();

    /** Raw files as read from the data pack. */
    static Map<ResourceLocation, JsonElement> datapackFiles() {
        return datapackFiles;
    }

    public static void reloadFromConfig() {
        rebuild(datapackFiles);
    }

    /** What syncs to each client — the RESOLVED sets, never the codec records. */
    public static AtlasPayloads.Sets syncPayload() {
        // This sends sets(), the integration-filtered view, not loadedAll().
        return new AtlasPayloads.Sets(sets(), disabled(), BuildAdmin.hiddenPages());
    }

    private static void rebuild(Map<ResourceLocation, JsonElement> files) {
        List<GearSet> fresh = new ArrayList<>();
        Validation.loading("sets");
        // Config overlay: may replace sets or switch them off with "enabled": false;
        // sets it drops count as disabled too.
        Map<ResourceLocation, JsonElement> merged = new LinkedHashMap<>(ConfigFiles.overlay("sets", files));
        List<String> off = new ArrayList<>();
        // Ids the overlay dropped are recorded before switched-off entries are removed, so
        // disabled lists both kinds.
        files.keySet().stream().filter(id -> !merged.containsKey(id)).forEach(id -> off.add(id.toString()));
        merged.entrySet().removeIf(e -> {
            // Only an explicit "enabled" that reads false switches a set off; a missing key keeps
            // it.
            boolean switchedOff = e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("enabled")
                    && !e.getValue().getAsJsonObject().get("enabled").getAsBoolean();
            if (switchedOff) off.add(e.getKey().toString());
            return switchedOff;
        });
        disabled = List.copyOf(off);
        merged.forEach((id, json) -> Def.CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(error -> {
                    LOGGER.warn("Spell Atlas: set {} is broken: {}", id, error);
                    Validation.broken("sets", id, error);
                })
                .ifPresent(def -> {
                    // Drop items that don't exist here; the thresholds stay as written.
                    List<String> items = new ArrayList<>();
                    for (String i : def.items()) {
                        var rl = ResourceLocation.tryParse(i);
                        if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                            items.add(i);
                            continue;
                        }
                        // Missing items are only reported at info level.
                        boolean modThere = rl != null && ModList.get().isLoaded(rl.getNamespace());
                        Validation.problem("sets", Validation.Level.INFO, id.toString(),
                                "item \"" + i + "\" is not here" + (modThere
                                        ? " (not in this version of its mod)" : " (mod not installed)"));
                    }
                    // A set with no existing items never enters loaded at all, unlike sets()
                    // filtering, which only hides it.
                    if (items.isEmpty()) {
                        Validation.problem("sets", Validation.Level.INFO, id.toString(),
                                "none of its items exist here, so it is inactive");
                    } else {
                        fresh.add(new GearSet(id.toString(), List.copyOf(items),
                                def.bonuses().stream().map(SetBonuses::resolve).toList(), def.title(), def.text(),
                                def.icon(), List.copyOf(def.spells()), def.order()));
                    }
                }));
        // Sort before publishing so every reader of loaded sees the final order.
        sort(fresh);
        loaded = List.copyOf(fresh);
        // active is cleared only after loaded is replaced. Clearing it first would let a
        // concurrent sets() cache the filtered view of the old list.
        active = null;
        // The sets() call here rebuilds the active cache from the new list.
        LOGGER.info("Spell Atlas: {} gear sets loaded, {} in use", fresh.size(), sets().size());
    }

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        event.addListener(new Loader());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A payload is built for each player, so each one gets the state at the moment of sending.
        event.getRelevantPlayers().forEach(p -> net.neoforged.neoforge.network.PacketDistributor
                .sendToPlayer(p, syncPayload()));
    }

    /** Every 4 ticks the set auras; every second, recompute every online player's transients. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Aura runs on ticks where tick % 4 == 2 and bonuses on tick % 20 == 7. The second is odd
        // and the first even, so the two never fall on the same tick.
        int tick = event.getServer().getTickCount();
        // The aura is a server-side particle burst around each wearer, sent to
        // everyone else.
        if (tick % 4 == 2 && !AURAS.isEmpty()) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                Integer colour = AURAS.get(player.getUUID());
                // Spectators and invisible players show no aura, but they keep their AURAS entry.
                if (colour != null && !player.isSpectator() && !player.isInvisible()) {
                    aura(player, colour, tick);
                }
            }
        }
        if (tick % 20 != 7) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            apply(player);
        }
        REPLACED.clear();
    }

    // ── the set aura ───────────────────────────────────────────────────────
    /** Who is wearing a finished set, and in what colour. */
    private static final java.util.Map<java.util.UUID, Integer> AURAS = new java.util.concurrent.ConcurrentHashMap<>();

    private static void aura(ServerPlayer player, int colour, int tick) {
        Fx.sendExcept(player.serverLevel(), player, "spiral", player.position(), colour, 0.55f, 1.6f, 48);
    }

    /** Every set apply has walked, by id, so one gone from sets() is still walked. */
    private static final java.util.Map<String, GearSet> WALKED = new java.util.concurrent.ConcurrentHashMap<>();
    /** Older versions of sets replaced in WALKED during this pass; walked once more at 0 for every player. */
    private static final List<GearSet> REPLACED = new ArrayList<>();

    private static void apply(ServerPlayer player) {
        boolean on = AtlasConfig.SETS.get();
        Integer aura = null;
        List<GearSet> current = sets();
        current.forEach(set -> {
            GearSet old = WALKED.put(set.id(), set);
            if (old != null && !old.equals(set)) REPLACED.add(old);
        });
        List<GearSet> walk = new ArrayList<>(REPLACED);
        walk.addAll(current);
        WALKED.values().stream().filter(set -> !current.contains(set)).forEach(walk::add);
        for (GearSet set : walk) {
            // With sets switched off in the config, or a set no longer in sets() (off, hidden,
            // deleted or reloaded away), worn is 0, so each bonus is written with amount 0 and its
            // modifier is removed rather than left in place.
            int worn = on && current.contains(set) ? worn(player, set) : 0;
            // "Complete" means the set COULD give all it has — judge by the HIGHEST
            // threshold, not by how many bonuses are currently active.
            int full = set.bonuses().stream().mapToInt(Bonus::pieces).max().orElse(Integer.MAX_VALUE);
            // Sets come in sorted order, so the first complete set decides the colour and later
            // complete sets are ignored.
            if (worn >= full && aura == null) aura = setColour(set);
            for (int i = 0; i < set.bonuses().size(); i++) {
                Bonus b = set.bonuses().get(i);
                boolean active = worn >= b.pieces();
                // The modifier key comes from the set id and the bonus index: set "mage:wizard",
                // bonus 0 gives "spell_atlas:set/mage/wizard/0/power". Reordering bonuses in a
                // pack therefore moves which key each bonus uses.
                String base = "set/" + set.id().replace(':', '/') + "/" + i + "/";
                Holder<Attribute> power = AttributeRegistry.SPELL_POWER;
                // An unparsable or unregistered school, or one without its own power attribute,
                // falls back to the general SPELL_POWER.
                var schoolId = b.school().isEmpty() ? null : ResourceLocation.tryParse(b.school());
                var school = schoolId == null ? null : SchoolRegistry.REGISTRY.get(schoolId);
                if (school != null && SchoolAttributes.power(school) != null) {
                    power = SchoolAttributes.power(school);
                }
                set(player, power, base + "power",
                        active ? b.power() : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                set(player, AttributeRegistry.MAX_MANA, base + "mana",
                        active ? b.mana() : 0, AttributeModifier.Operation.ADD_VALUE);
                set(player, AttributeRegistry.COOLDOWN_REDUCTION, base + "cooldown",
                        active ? b.cooldown() : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            }
        }
        // Players with no complete set are removed here, so the aura stops within a second of
        // taking a piece off.
        if (aura == null) AURAS.remove(player.getUUID());
        else AURAS.put(player.getUUID(), aura);
    }

    /**
     * The aura's colour: the display colour of the first bonus school that has
     * one, falling back to purple. Reads the school's own display colour, so it
     * stays right for any addon school.
     */
    private static int setColour(GearSet set) {
        for (var b : set.bonuses()) {
            var id = b.school().isEmpty() ? null : ResourceLocation.tryParse(b.school());
            var school = id == null ? null : SchoolRegistry.REGISTRY.get(id);
            // A school without a display colour is skipped and the next bonus is tried.
            if (school != null && school.getDisplayName().getStyle().getColor() != null) {
                return school.getDisplayName().getStyle().getColor().getValue();
            }
        }
        return 0xB070FF;
    }

    /** Adds, updates or removes one transient modifier; an amount of 0 removes it. */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, String path,
                            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
        // This is a no-op when the attribute holder is null or the player has no instance of it.
        if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spell_atlas", path);
        AttributeModifier current = instance.getModifier(id);
        // An amount of exactly 0 means no modifier, so an inactive bonus leaves nothing on the
        // player.
        if (amount == 0) {
            if (current != null) instance.removeModifier(id);
        } else if (current == null || current.amount() != amount) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

}
