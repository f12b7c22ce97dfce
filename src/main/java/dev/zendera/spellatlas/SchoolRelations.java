/*
 * Adjusts Iron's Spellbooks spell damage by the school of the spell and the school of its target,
 * using relations loaded from datapack JSON. The Loader parses each relation file in sorted id
 * order into loaded, then clears the cached filtered list. relations() rebuilds that list lazily,
 * dropping schools that are not registered or not allowed. onSpellDamage passes that list, the
 * spell's school and schoolOf(target) to multiplier() and scales the event amount. schoolOf uses a
 * player's strongest power attribute, or the commonest school among the spells Bestiary lists for
 * a mob's type, caching mob results in a static map. sync sends the filtered list and two config
 * values to players.
 */
package dev.zendera.spellatlas;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Which school beats which.
 * <p>
 * Relations come from datapacks (and overlays of this mod). If a school from a
 * relation is not installed (or the modpack disables it), it is dropped from the
 * relation; a relation left with an empty side simply does not apply.
 */
public final class SchoolRelations {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** A relation: spells of schools on one side change damage to entities of schools on the other side. */
    public record Relation(List<String> first, List<String> second, double multiplier) {
        /**
         * first and second are required string lists, while multiplier falls back to 1.15 when the
         * field is absent from the JSON.
         */
        static final Codec<Relation> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("first").forGetter(Relation::first),
                Codec.STRING.listOf().fieldOf("second").forGetter(Relation::second),
                Codec.DOUBLE.optionalFieldOf("multiplier", 1.15D).forGetter(Relation::multiplier))
                .apply(i, Relation::new));

        /**
         * Network form of the same three fields, written in the order first, second, multiplier;
         * encoder and decoder rely on that order.
         */
        public static final StreamCodec<ByteBuf, Relation> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Relation::first,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Relation::second,
                ByteBufCodecs.DOUBLE, Relation::multiplier,
                Relation::new);
    }

    /**
     * Every relation as loaded; {@link #relations()} keeps only those whose
     * schools are present.
     */
    private static volatile List<Relation> loaded = List.of();
    /**
     * Filtered cache built by relations(); null means stale, so the next call rebuilds it from
     * loaded, and two threads may both rebuild from the same loaded list.
     */
    private static volatile List<Relation> relations;
    /**
     * Mob type id to its main school, or "" when none was found; emptied by invalidate() and by
     * the 1200-tick rule in schoolOf.
     */
    private static final Map<String, String> MOB_SCHOOL = new HashMap<>();
    /**
     * Server tick of the last MOB_SCHOOL clear; -1 forces a clear on first use.
     */
    private static long mobSchoolAt = -1;

    private SchoolRelations() {
    }

    /**
     * Unfiltered list, still holding relations whose schools are missing here.
     */
    static List<Relation> loadedAll() {
        return loaded;
    }

    /**
     * Relations that actually apply here: both sides have at least one school
     * installed AND allowed.
     */
    public static List<Relation> relations() {
        // Reads the volatile field once into a local, so an invalidate() between the null check
        // and the return cannot make this method return null.
        List<Relation> list = relations;
        if (list == null) {
            list = loaded.stream()
                    .map(SchoolRelations::present)
                    .filter(Objects::nonNull)
                    .toList();
            relations = list;
        }
        return list;
    }

    public static void invalidate() {
        // Forces relations() to filter again against the current registry and allow list, and
        // drops every cached mob school.
        relations = null;
        MOB_SCHOOL.clear();
    }

    /**
     * Builds a copy that keeps only installed schools on each side, or returns null when a side
     * ends up empty. Example: with b missing, first [a, b] and second [c] becomes [a] vs [c]; with
     * c missing, the whole relation is dropped.
     */
    private static Relation present(Relation r) {
        List<String> first = r.first().stream().filter(SchoolRelations::installed).toList();
        List<String> second = r.second().stream().filter(SchoolRelations::installed).toList();
        return first.isEmpty() || second.isEmpty() ? null : new Relation(first, second, r.multiplier());
    }

    private static boolean installed(String school) {
        // tryParse yields null for strings that are not valid resource locations, so malformed ids
        // count as not installed instead of throwing.
        ResourceLocation rl = ResourceLocation.tryParse(school);
        return rl != null
                && SchoolRegistry.REGISTRY.containsKey(rl)
                && AtlasSpells.allowed(rl.getNamespace());
    }

    /**
     * Multiplier for an attack hitting a target on another school.
     */
    public static double multiplier(List<Relation> list, String attack, String target, double sameSchool) {
        // "" marks an unknown school, which is what schoolOf returns when it finds none, so those
        // hits stay neutral at 1.
        if (target.isEmpty() || attack.isEmpty()) {
            return 1;
        } else if (attack.equals(target)) {
            return sameSchool;
        }
        // Relations work both ways and the first match in list order wins. Example: with fire vs
        // ice at 1.15, fire hitting ice and ice hitting fire both return 1.15.
        for (Relation r : list) {
            if (r.first().contains(attack) && r.second().contains(target)
                    || r.first().contains(target) && r.second().contains(attack)) {
                return r.multiplier();
            }
        }
        return 1;
    }

    /**
     * Schools that {@code school} deals boosted damage to.
     */
    public static List<String> strongAgainst(List<Relation> list, String school) {
        List<String> out = new ArrayList<>();
        for (Relation r : list) {
            // Only relations with a multiplier above 1 count; a school can appear more than once
            // in the result when several relations list it.
            if (r.multiplier() > 1) {
                if (r.first().contains(school)) {
                    out.addAll(r.second());
                } else if (r.second().contains(school)) {
                    out.addAll(r.first());
                }
            }
        }
        return out;
    }

    /**
     * The school an entity uses: the highest power attribute for a player, the
     * most frequent school among known spells for a mob.
     */
    static String schoolOf(LivingEntity entity) {
        if (entity instanceof Player player) {
            SchoolType best = null;
            // Only values above 1.0001 qualify, so a player whose powers are all at or below that
            // gets "". Because the comparison is strict, ties keep the school found first in
            // registry order.
            double bestValue = 1.0001;
            for (SchoolType school : SchoolRegistry.REGISTRY) {
                Holder<Attribute> power = SchoolAttributes.power(school);
                if (power != null && player.getAttribute(power) != null
                        && player.getAttributeValue(power) > bestValue) {
                    bestValue = player.getAttributeValue(power);
                    best = school;
                }
            }
            return best == null ? "" : best.getId().toString();
        }
        MinecraftServer server = entity.getServer();
        if (server == null) return "";
        // the mob cache is rebuilt every 1200 ticks
        if (server.getTickCount() - mobSchoolAt > 1200 || mobSchoolAt < 0 || server.getTickCount() < mobSchoolAt) {
            MOB_SCHOOL.clear();
            mobSchoolAt = server.getTickCount();
        }
        String type = HunterEvents.typeId(entity);
        // computeIfAbsent also stores "", so a type with no known spells is not counted again
        // until the next clear.
        return MOB_SCHOOL.computeIfAbsent(type, t -> mainSchool(Bestiary.get(server).spellsOf(t)));
    }

    /**
     * The school dominating a list of spells.
     */
    public static String mainSchool(List<String> spells) {
        Map<String, Integer> count = new HashMap<>();
        for (String id : spells) {
            AbstractSpell spell = SpellRegistry.getSpell(id);
            if (spell != null && spell != SpellRegistry.none() && spell.getSchoolType() != null) {
                count.merge(spell.getSchoolType().getId().toString(), 1, Integer::sum);
            }
        }
        // An empty count gives ""; with equal counts, the winner depends on HashMap iteration
        // order.
        return count.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse("");
    }

    /**
     * HIGH priority makes this scaling run before listeners at normal priority see the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSpellDamage(SpellDamageEvent event) {
        // Skips when the feature is off, when damage is zero or negative, or on the client.
        if (!AtlasConfig.SCHOOL_RELATIONS.get()
                || event.getAmount() <= 0
                || event.getEntity().level().isClientSide()) {
            return;
        }
        AbstractSpell spell = event.getSpellDamageSource().spell();
        if (spell == null || spell == SpellRegistry.none() || spell.getSchoolType() == null) {
            return;
        }
        double m = multiplier(relations(), spell.getSchoolType().getId().toString(),
                schoolOf(event.getEntity()), AtlasConfig.SAME_SCHOOL.get());
        if (m != 1) {
            // RELATION_STRENGTH scales only the deviation from 1. Example: m 1.15 with strength
            // 0.5 gives 1 + 0.15 × 0.5 = 1.075, so 10 damage becomes 10.75; m 0.8 with strength 2
            // gives 0.6.
            event.setAmount((float) (event.getAmount() * (1 + (m - 1) * AtlasConfig.RELATION_STRENGTH.get())));
        }
    }

    // --- datapack ---

    public static final class Loader extends SimpleJsonResourceReloadListener {
        public Loader() {
            // Reads JSON under the spell_atlas_school_relations data folder, with one relation per
            // file.
            super(new com.google.gson.Gson(), "spell_atlas_school_relations");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            List<Relation> list = new ArrayList<>();
            Validation.loading("relations");
            // The datapack files are combined with this mod's relations overlay before any
            // parsing.
            Map<ResourceLocation, JsonElement> all = ConfigFiles.overlay("relations", files);
            List<ResourceLocation> ids = new ArrayList<>(all.keySet());
            // Sorting by id string fixes the list order, and that order decides which relation
            // wins in multiplier() when several match.
            ids.sort(java.util.Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation id : ids) {
                Relation.CODEC.parse(JsonOps.INSTANCE, all.get(id))
                        .resultOrPartial(error -> {
                            LOGGER.warn("Spell Atlas: school relation {} is broken: {}", id, error);
                            Validation.broken("relations", id, error);
                        })
                        .ifPresent(list::add);
            }
            // The immutable copy is published first and invalidate() runs after it, so the
            // relations() call in the log line rebuilds from the new data.
            loaded = List.copyOf(list);
            invalidate();
            LOGGER.info("Spell Atlas: {} school relations loaded, {} with their schools installed",
                    list.size(), relations().size());
        }
    }

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        event.addListener(new Loader());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        event.getRelevantPlayers().forEach(SchoolRelations::sync);
    }

    public static void sync(ServerPlayer player) {
        // Sends the filtered list together with the enable flag and the same-school multiplier.
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.Relations(relations(),
                AtlasConfig.SCHOOL_RELATIONS.get(), AtlasConfig.SAME_SCHOOL.get()));
    }
}
