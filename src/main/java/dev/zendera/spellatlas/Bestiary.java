package dev.zendera.spellatlas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world Codex ({@code spell_atlas_bestiary}). For every mob type: which spells it has been seen
 * casting, its recorded drops, the spell scrolls it has been recorded dropping, the dimensions it
 * has been met in, and how many times it has been killed.
 */
public final class Bestiary extends SavedData {
    private static final String NAME = "spell_atlas_bestiary";

    /** Per-entry caps on recorded values. */
    private static final int MAX_SPELLS = 64, MAX_DROPS = 48, MAX_DIMS = 8;

    static final class Entry {
        final Set<String> spells = new LinkedHashSet<>();                       // spells seen being cast
        final Map<String, Integer> drops = new LinkedHashMap<>();              // item id -> times dropped
        final Set<String> scrollSpells = new LinkedHashSet<>();                // spell ids recorded on its spell scrolls
        final Set<String> dimensions = new LinkedHashSet<>();                  // dimension ids it has been seen in
        int kills;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public static Bestiary get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Bestiary::new, Bestiary::load, null), NAME);
    }

    private static void readStrings(CompoundTag tag, String key, Set<String> out) {
        for (Tag t : tag.getList(key, Tag.TAG_STRING)) out.add(t.getAsString());
    }

    private static ListTag strings(Set<String> values) {
        ListTag list = new ListTag();
        values.forEach(v -> list.add(StringTag.valueOf(v)));
        return list;
    }

    private static Bestiary load(CompoundTag tag, HolderLookup.Provider registries) {
        Bestiary bestiary = new Bestiary();
        for (String type : tag.getAllKeys()) {
            CompoundTag t = tag.getCompound(type);
            Entry e = new Entry();
            readStrings(t, "spells", e.spells);
            readStrings(t, "scrolls", e.scrollSpells);
            readStrings(t, "dims", e.dimensions);
            CompoundTag drops = t.getCompound("drops");
            drops.getAllKeys().forEach(k -> e.drops.put(k, drops.getInt(k)));
            e.kills = t.getInt("kills");
            bestiary.entries.put(type, e);
        }
        return bestiary;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        entries.forEach((type, e) -> {
            CompoundTag t = new CompoundTag();
            t.put("spells", strings(e.spells));
            t.put("scrolls", strings(e.scrollSpells));
            t.put("dims", strings(e.dimensions));
            CompoundTag drops = new CompoundTag();
            e.drops.forEach(drops::putInt);
            t.put("drops", drops);
            t.putInt("kills", e.kills);
            tag.put(type, t);
        });
        return tag;
    }

    public boolean has(String type) { return entries.containsKey(type); }

    /** Records a cast as seen + where. */
    public void cast(String type, String spell, String dimension) {
        Entry e = entries.computeIfAbsent(type, k -> new Entry());
        boolean changed = e.spells.size() < MAX_SPELLS && e.spells.add(spell);
        changed |= e.dimensions.size() < MAX_DIMS && e.dimensions.add(dimension);
        if (changed) setDirty();
    }

    public void kill(String type, List<String> items, List<String> scrollSpells, String dimension) {
        Entry e = entries.computeIfAbsent(type, k -> new Entry());
        e.kills++;
        for (String item : items) {
            if (e.drops.containsKey(item) || e.drops.size() < MAX_DROPS) e.drops.merge(item, 1, Integer::sum);
        }
        for (String spell : scrollSpells) {
            if (e.scrollSpells.size() < MAX_SPELLS) e.scrollSpells.add(spell);
        }
        if (e.dimensions.size() < MAX_DIMS) e.dimensions.add(dimension);
        setDirty();
    }

    /** Mobs recorded as dropping a spell scroll for {@code spellId} (empty when unknown). */
    public List<String> droppers(String spellId) {
        List<String> out = new ArrayList<>();
        entries.forEach((type, e) -> {
            if (e.scrollSpells.contains(spellId)) out.add(type);
        });
        return out;
    }

    /** Every recorded scroll spell with the mobs recorded dropping it, for the client. */
    public AtlasPayloads.Droppers droppersView() {
        Map<String, List<String>> bySpell = new LinkedHashMap<>();
        entries.forEach((type, e) -> e.scrollSpells.forEach(spell ->
                bySpell.computeIfAbsent(spell, k -> new ArrayList<>()).add(type)));
        return new AtlasPayloads.Droppers(bySpell);
    }

    /** Times this mob type has been killed (0 when unknown). */
    public int kills(String type) {
        Entry e = entries.get(type);
        return e == null ? 0 : e.kills;
    }

    /** Clears one beast's entry (or every entry when {@code type == null}). @return # entries removed. */
    public int clear(String type) {
        int n;
        if (type == null) {
            n = entries.size();
            entries.clear();
        } else {
            n = entries.remove(type) != null ? 1 : 0;
        }
        setDirty();
        return n;
    }

    public List<String> spellsOf(String type) {
        Entry e = entries.get(type);
        return e == null ? List.of() : List.copyOf(e.spells);
    }

    /** Recorded entity types with at least one kill. */
    public List<String> killedTypes() {
        List<String> out = new ArrayList<>();
        entries.forEach((type, e) -> { if (e.kills > 0) out.add(type); });
        return out;
    }

    /** Recorded mob types with the dimension each was first seen in — the Compendium's roster. */
    public List<BeastKnowledge.Mob> mobs() {
        List<BeastKnowledge.Mob> out = new ArrayList<>();
        entries.forEach((type, e) -> {
            ResourceLocation rl = ResourceLocation.tryParse(type);
            if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl))
                out.add(new BeastKnowledge.Mob(type, e.dimensions.isEmpty() ? "" : e.dimensions.iterator().next()));
        });
        return out;
    }

    /** Recorded entity types. */
    public Set<String> types() { return entries.keySet(); }

    public AtlasPayloads.Bestiary view() {
        List<AtlasPayloads.Beast> beasts = new ArrayList<>();
        entries.forEach((type, e) -> {
            List<String> drops = e.drops.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                    .limit(18).map(Map.Entry::getKey).toList();
            beasts.add(new AtlasPayloads.Beast(type, List.copyOf(e.spells), drops,
                    List.copyOf(e.scrollSpells), e.kills, List.copyOf(e.dimensions)));
        });
        return new AtlasPayloads.Bestiary(beasts);
    }
}
