package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player titles: the built-in milestone titles plus those of every registered
 * {@link Source}. {@link #earned} extends, never prunes, the saved list, so an
 * earned title outlives the criterion behind it.
 */
public final class Titles {

    /** Discovery tiers, by counted known spells. */
    public static final int[] DISCOVER = { 10, 50, 100, 250 };

    /** Nemesis tiers, by nemeses slain. */
    public static final int[] NEMESIS = { 1, 5, 10 };

    /**
     * Title sources beyond the built-in titles; another mod adds its own here.
     */
    public static final List<Source> SOURCES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The source that owns this id, if any. */
    public static Source source(String id) {
        // When several sources own the same id, the first one registered wins.
        for (Source s : SOURCES) if (s.owns(id)) return s;
        return null;
    }

    /** The built-in earned titles plus every registered source's. */
    public static List<String> earned(ServerPlayer player) {
        // Source titles never go into titlesKept, so they last only as long as the source keeps
        // reporting them.
        List<String> out = earned(player.getData(SpellAtlas.DISCOVERED));
        for (Source s : SOURCES) out.addAll(s.earned(player));
        return out;
    }

    private Titles() {}

    /** Every built-in title earned now, plus every one kept from before. */
    public static List<String> earned(AtlasData data) {
        List<String> out = new ArrayList<>();
        long known = data.spells().stream().filter(AtlasSpells::counts).count();
        for (int n : DISCOVER) if (known >= n) out.add("discover:" + n);

        // school: every spell of the school discovered, or the school claimed.
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            List<AbstractSpell> spells = AtlasSpells.forSchool(school);
            // A school with no spells is skipped, so it never yields a title, even when claimed.
            if (!spells.isEmpty() && (data.claimed().contains("school:" + school.getId())
                    || spells.stream().allMatch(s -> data.spells().contains(s.getSpellId()))))
                out.add("school:" + school.getId());
        }

        // grandmaster: the top mastery rank on five counted spells.
        List<Integer> thresholds = Mastery.serverThresholds();
        if (!thresholds.isEmpty()) {
            // A rank equal to the threshold count means every threshold is passed, which is the
            // top rank.
            long top = data.casts().entrySet().stream()
                    .filter(e -> AtlasSpells.counts(e.getKey()))
                    .map(Map.Entry::getValue)
                    .filter(c -> Mastery.rank(c, thresholds) >= thresholds.size())
                    .count();
            if (top >= 5) out.add("grandmaster");
        }

        // hunter: the top hunt tier on five creatures, when hunting is enabled.
        if (AtlasConfig.HUNTER.get()) {
            long mastered = data.hunts().entrySet().stream()
                    .filter(e -> {
                        // Bosses and other creatures have separate thresholds. An empty list means
                        // that creature cannot count.
                        List<Integer> t = HunterEvents.thresholds(HunterEvents.isBoss(e.getKey()));
                        return !t.isEmpty() && Hunter.tier(e.getValue(), t) >= t.size();
                    }).count();
            if (mastered >= 5) out.add("hunter");
        }

        // nemesis: tiers by nemeses slain.
        for (int n : NEMESIS) if (data.nemesesSlain() >= n) out.add("nemesis:" + n);

        // alchemist: ten active reactions found, or all of them when fewer are active.
        int reactions = Reactions.active().size();
        // The reactions > 0 guard stops min(10, 0) = 0 from granting the title to everyone. With 6
        // active reactions all 6 are needed; with 15, ten are needed.
        if (reactions > 0 && data.reactions().stream().filter(Reactions::isActive).count()
                        >= Math.min(10, reactions))
            out.add("alchemist");

        // beast: one per finished beast group, sorted so the order is stable.
        data.beastDone().stream().sorted().forEach(group -> out.add("beast:" + group));

        // Every title earned is kept, so it stays even once its criterion no longer holds.
        data.titlesKept().addAll(out);
        // Kept titles that are not earned now are appended after the current ones without
        // duplicating any.
        for (String kept : data.titlesKept()) if (!out.contains(kept)) out.add(kept);
        return out;
    }

    /** The active title's id, or {@code ""} when titles are disabled, none is
     *  chosen, or the chosen one is not earned. */
    public static String shown(AtlasData data) {
        // Disabling titles hides the chosen one but leaves it stored.
        if (!AtlasConfig.TITLES.get() || data.title().isEmpty()) return "";
        // A source's title is shown without checking the built-in earned list.
        if (source(data.title()) != null) return data.title();
        // Kept titles are in the earned list, so a built-in title stays shown after its criterion
        // lapses.
        return earned(data).contains(data.title()) ? data.title() : "";
    }

    /** The displayed name for an id. */
    public static MutableComponent name(String id) {
        Source source = source(id);
        if (source != null) return source.name(id);
        if (id.startsWith("discover:"))
            return Component.translatable("spell_atlas.title.discover_" + id.substring("discover:".length()));
        if (id.startsWith("nemesis:"))
            return Component.translatable("spell_atlas.title.nemesis_" + id.substring("nemesis:".length()));
        if (id.startsWith("school:")) {
            ResourceLocation rl = ResourceLocation.tryParse(id.substring("school:".length()));
            SchoolType school = rl == null ? null : SchoolRegistry.getSchool(rl);
            // A school that is not registered shows its parsed id as text.
            Component schoolName = school == null ? Component.literal(String.valueOf(rl)) : school.getDisplayName();
            return Component.translatable("spell_atlas.title.school", schoolName);
        }
        if (id.startsWith("beast:")) {
            String group = id.substring("beast:".length());
            // Groups prefixed "dim:" use the dimension wording; all others use the mod wording.
            return Component.translatable(group.startsWith("dim:") ? "spell_atlas.title.beast_dim"
                            : "spell_atlas.title.beast_mod",
                    BeastKnowledge.pageName(group));
        }
        // The remaining ids, such as grandmaster, hunter and alchemist, map straight to a key.
        return Component.translatable("spell_atlas.title." + id);
    }

    /** {@code [name] } in gold, for a chat line. */
    public static MutableComponent prefix(String id) {
        return prefix(id, net.minecraft.ChatFormatting.GOLD);
    }

    /** {@code [name] } in the given colour. */
    public static MutableComponent prefix(String id, net.minecraft.ChatFormatting colour) {
        return Component.literal("[").append(name(id)).append("] ").withStyle(colour);
    }

    /**
     * A provider of titles beyond the built-in ones.
     */
    public interface Source {
        /** Every id this source offers. */
        List<String> all();

        /**
         * source() routes an id here when this returns true, and the first such source wins.
         */
        boolean owns(String id);

        /** The ids this player has earned from this source. */
        List<String> earned(ServerPlayer player);

        /**
         * Reached from Titles.name only for ids this source owns.
         */
        MutableComponent name(String id);

        /** What earning the title takes. */
        Component requirement(String id);

        /** What the title grants. */
        Component bonus(String id);
    }
}
