/*
 * Counts casts per spell, per school and per player for the current week, and keeps them as world
 * SavedData in the overworld. get loads or creates the single instance. cast updates every counter
 * and marks the data dirty, so that save writes them out. view reports the most cast spell and
 * school and the weekly top player. The week number comes from Challenges.week(): cast clears the
 * weekly counts when it changes, and view hides the weekly winner when the stored week is stale.
 */
package dev.zendera.spellatlas;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Cast counts kept by the server, written into the world.
 */
public final class ServerStats extends SavedData {
    private static final String NAME = "spell_atlas_server";

    private final Map<String, Long> spellCasts = new HashMap<>();
    private final Map<String, Long> schoolCasts = new HashMap<>();
    /** Casts per player in the current week - crowns the "mage of the week". */
    private final Map<UUID, Integer> weekCasts = new HashMap<>();
    /**
     * Last seen profile name per player; it survives week changes and reset(), but only names with
     * weekly casts are saved.
     */
    private final Map<UUID, String> names = new HashMap<>();
    private long totalCasts;
    private int week;

    /**
     * Returns the instance stored under NAME in overworld storage, loading it from disk or
     * creating an empty one the first time.
     */
    public static ServerStats get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(ServerStats::new, ServerStats::load, null), NAME);
    }

    private static ServerStats load(CompoundTag tag, HolderLookup.Provider registries) {
        ServerStats stats = new ServerStats();
        CompoundTag spells = tag.getCompound("spells");
        CompoundTag schools = tag.getCompound("schools");
        CompoundTag players = tag.getCompound("week_casts");
        spells.getAllKeys().forEach(k -> stats.spellCasts.put(k, spells.getLong(k)));
        schools.getAllKeys().forEach(k -> stats.schoolCasts.put(k, schools.getLong(k)));
        // Each key should be a UUID string; a key that fails to parse throws
        // IllegalArgumentException and its entry is skipped.
        for (String k : players.getAllKeys()) {
            try {
                CompoundTag p = players.getCompound(k);
                stats.weekCasts.put(UUID.fromString(k), p.getInt("casts"));
                stats.names.put(UUID.fromString(k), p.getString("name"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        stats.totalCasts = tag.getLong("total");
        stats.week = tag.getInt("week");
        return stats;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag spells = new CompoundTag();
        CompoundTag schools = new CompoundTag();
        CompoundTag players = new CompoundTag();
        spellCasts.forEach(spells::putLong);
        schoolCasts.forEach(schools::putLong);
        weekCasts.forEach((uuid, casts) -> {
            CompoundTag p = new CompoundTag();
            p.putInt("casts", casts);
            // Writes "?" when no name was ever recorded for that UUID.
            p.putString("name", names.getOrDefault(uuid, "?"));
            players.put(uuid.toString(), p);
        });
        tag.put("spells", spells);
        tag.put("schools", schools);
        tag.put("week_casts", players);
        tag.putLong("total", totalCasts);
        tag.putInt("week", week);
        return tag;
    }

    public void cast(ServerPlayer player, String spell, String school) {
        int now = Challenges.week();
        // The weekly rollover happens lazily, on the first cast after Challenges.week() changes.
        if (now != week) {
            week = now;
            weekCasts.clear();
        }
        spellCasts.merge(spell, 1L, Long::sum);
        schoolCasts.merge(school, 1L, Long::sum);
        weekCasts.merge(player.getUUID(), 1, Integer::sum);
        names.put(player.getUUID(), player.getGameProfile().getName());
        totalCasts++;
        setDirty();
    }

    /**
     * week and names are kept, so the next cast in the same week counts from zero without a
     * rollover.
     */
    public void reset() {
        spellCasts.clear();
        schoolCasts.clear();
        weekCasts.clear();
        totalCasts = 0;
        setDirty();
    }

    /**
     * Returns the entry with the largest value, or null for an empty map; with equal values,
     * HashMap order decides.
     */
    private static <K, V extends Comparable<V>> Map.Entry<K, V> top(Map<K, V> map) {
        return map.entrySet().stream().max(Map.Entry.comparingByValue()).orElse(null);
    }

    /**
     * What the server casts the most right now.
     */
    public AtlasPayloads.ServerView view(int discoveries) {
        Map.Entry<String, Long> spell = top(spellCasts);
        Map.Entry<String, Long> school = top(schoolCasts);
        // If no cast has happened yet this week, weekCasts still belongs to an earlier week, so no
        // mage is reported.
        Map.Entry<UUID, Integer> mage = Challenges.week() == week ? top(weekCasts) : null;
        return new AtlasPayloads.ServerView(
                totalCasts, discoveries,
                spell == null ? "" : spell.getKey(),
                spell == null ? 0 : spell.getValue(),
                school == null ? "" : school.getKey(),
                school == null ? 0 : school.getValue(),
                mage == null ? "" : names.getOrDefault(mage.getKey(), "?"),
                mage == null ? 0 : mage.getValue());
    }
}
