/*
 * Keeps a persistent per-player leaderboard in the overworld's saved data, stored as one compound
 * per player keyed by the UUID string. update rebuilds a player's row from their discovered
 * spells, counting only spells that AtlasSpells accepts, and marks the data dirty only when the
 * row actually changed. snapshot then sorts the rows that have at least one spell and packs the
 * top ten, the viewer's rank and the totals for their client.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server-wide leaderboard ({@code spell_atlas_ranking}): one row per player with their counted
 * spells, completed schools and shown title, ordered by spells, then schools, then name.
 */
public final class AtlasRanking extends SavedData {
    private static final String NAME = "spell_atlas_ranking";
    private static final int TOP = 10;

    private final Map<UUID, AtlasPayloads.Row> rows = new HashMap<>();

    public static AtlasRanking get(MinecraftServer server) {
        // Loads the stored data on first access or creates an empty board; later calls return the
        // instance the storage already holds.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AtlasRanking::new, AtlasRanking::load, null), NAME);
    }

    private static AtlasRanking load(CompoundTag tag, HolderLookup.Provider registries) {
        AtlasRanking ranking = new AtlasRanking();
        for (String key : tag.getAllKeys()) {
            CompoundTag row = tag.getCompound(key);
            try {
                // Missing fields read back as "" or 0, because getString and getInt return those
                // defaults for absent keys.
                ranking.rows.put(UUID.fromString(key), new AtlasPayloads.Row(row.getString("name"),
                        row.getInt("spells"), row.getInt("schools"), row.getString("title")));
            } catch (IllegalArgumentException ignored) {
                // corrupt uuid in the file — drop the row
            }
        }
        return ranking;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        rows.forEach((uuid, row) -> {
            CompoundTag t = new CompoundTag();
            t.putString("name", row.name());
            t.putInt("spells", row.spells());
            t.putInt("schools", row.schools());
            t.putString("title", row.title());
            tag.put(uuid.toString(), t);
        });
        return tag;
    }

    /** Schools whose every counted spell is known. */
    public static int completedSchools(Set<String> known) {
        Map<SchoolType, boolean[]> state = new HashMap<>();
        for (AbstractSpell s : AtlasSpells.all()) {
            // A one-element array serves as each school's mutable flag, starting true; any unknown
            // spell clears it. For example, a school with three counted spells, two of them known,
            // ends false. Only schools that appear in all() get an entry at all.
            boolean[] complete = state.computeIfAbsent(s.getSchoolType(), k -> new boolean[] {true});
            complete[0] &= known.contains(s.getSpellId());
        }
        return (int) state.values().stream().filter(b -> b[0]).count();
    }

    /** Refreshes (and persists) one player's row. */
    public void update(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        Set<String> known = data.spells();
        // The stored set can hold ids that no longer count under the current rules, so they are
        // filtered out before counting.
        int spells = (int) known.stream().filter(AtlasSpells::counts).count();
        AtlasPayloads.Row row = new AtlasPayloads.Row(player.getGameProfile().getName(), spells,
                completedSchools(known), Titles.shown(data));
        // `put` reports the previous row — only mark dirty when it changed
        if (!row.equals(rows.put(player.getUUID(), row))) {
            setDirty();
        }
    }

    /**
     * reversed() flips the whole chain built so far, so schools gets its own reversed comparator.
     * This keeps spells and schools descending while names stay ascending.
     */
    private static final Comparator<AtlasPayloads.Row> ORDER = Comparator
            .comparingInt(AtlasPayloads.Row::spells).reversed()
            .thenComparing(Comparator.comparingInt(AtlasPayloads.Row::schools).reversed())
            .thenComparing(AtlasPayloads.Row::name, String.CASE_INSENSITIVE_ORDER);

    /** The classification shipped to {@code viewer}'s client. */
    public AtlasPayloads.Ranking snapshot(ServerPlayer viewer) {
        List<AtlasPayloads.Row> sorted = new ArrayList<>(
                rows.values().stream().filter(r -> r.spells() > 0).toList());
        sorted.sort(ORDER);
        AtlasPayloads.Row own = rows.getOrDefault(viewer.getUUID(),
                new AtlasPayloads.Row(viewer.getGameProfile().getName(), 0, 0, ""));
        // Viewers with zero spells were filtered out above, so indexOf returns -1 and the rank
        // becomes 0.
        int rank = sorted.indexOf(own) + 1; // 0 — not classified yet
        // Only classified rows contribute to the total.
        int discoveries = sorted.stream().mapToInt(AtlasPayloads.Row::spells).sum();
        // The top list is capped at TOP: with 4 rows all 4 are sent, with 25 only the first 10.
        // sorted.size() still reports all 25.
        return new AtlasPayloads.Ranking(true, List.copyOf(sorted.subList(0, Math.min(TOP, sorted.size()))),
                rank, own, sorted.size(), ServerStats.get(viewer.server).view(discoveries));
    }

    /** Drops a player from the board by name. */
    public boolean remove(String name) {
        // Every row whose name matches ignoring case is removed, and the result is true if at
        // least one was.
        boolean removed = rows.values().removeIf(r -> r.name().equalsIgnoreCase(name));
        if (removed) setDirty();
        return removed;
    }
}
