package dev.zendera.spellatlas;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Pairs of schools that behave differently together than apart.
 *
 * {@code first}/{@code second} are symmetric ("fire + ice" as well as "ice + fire"), a
 * {@code "*"} stands for "any other school" and the trigger is "hit the same target with a
 * different school within a few seconds".
 */
public final class Reactions {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Matches every school. Only ever valid on one side ({@code first -> *}, not {@code * -> *}). */
    public static final String ANY = "*";

    /** What one reaction actually does when it triggers. */
    public record Effect(String type, double value, double radius, int seconds, int amplifier, int count,
                         String id, String target) {
        /**
         * Every field except type is optional. Numbers default to 0, id to "", and target to
         * "target".
         */
        public static final Codec<Effect> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Effect::type),
                Codec.DOUBLE.optionalFieldOf("value", 0d).forGetter(Effect::value),
                Codec.DOUBLE.optionalFieldOf("radius", 0d).forGetter(Effect::radius),
                Codec.INT.optionalFieldOf("seconds", 0).forGetter(Effect::seconds),
                Codec.INT.optionalFieldOf("amplifier", 0).forGetter(Effect::amplifier),
                Codec.INT.optionalFieldOf("count", 0).forGetter(Effect::count),
                Codec.STRING.optionalFieldOf("id", "").forGetter(Effect::id),
                Codec.STRING.optionalFieldOf("target", "target").forGetter(Effect::target)
        ).apply(i, Effect::new));

        /**
         * Fields are written in the same order the decoder reads them. Change both together.
         */
        public static final StreamCodec<ByteBuf, Effect> STREAM_CODEC = StreamCodec.of(
                (buf, e) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.type());
                    buf.writeDouble(e.value());
                    buf.writeDouble(e.radius());
                    ByteBufCodecs.VAR_INT.encode(buf, e.seconds());
                    ByteBufCodecs.VAR_INT.encode(buf, e.amplifier());
                    ByteBufCodecs.VAR_INT.encode(buf, e.count());
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.id());
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.target());
                },
                buf -> new Effect(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readDouble(), buf.readDouble(),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf)));
    }

    /** A loaded reaction with its id and resolved colour. */
    public record Reaction(ResourceLocation id, List<String> first, List<String> second,
                           int color, String icon, String particle, String sound, List<Effect> effects,
                           int priority) {
    }

    /** The json shape; the id comes from the path, not the file content. */
    private record Def(List<String> first, List<String> second, String color, String icon,
                       String particle, String sound, List<Effect> effects, int priority) {
        /**
         * first, second and effects are required. A file without any of them is reported as
         * broken.
         */
        static final Codec<Def> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("first").forGetter(Def::first),
                Codec.STRING.listOf().fieldOf("second").forGetter(Def::second),
                Codec.STRING.optionalFieldOf("color", "#E3B341").forGetter(Def::color),
                Codec.STRING.optionalFieldOf("icon", "minecraft:nether_star").forGetter(Def::icon),
                Codec.STRING.optionalFieldOf("particle", "minecraft:enchant").forGetter(Def::particle),
                Codec.STRING.optionalFieldOf("sound", "minecraft:block.amethyst_block.resonate").forGetter(Def::sound),
                Effect.CODEC.listOf().fieldOf("effects").forGetter(Def::effects),
                Codec.INT.optionalFieldOf("priority", 0).forGetter(Def::priority)
        ).apply(i, Def::new));

        /**
         * The lists are copied into immutable lists, and the colour string is resolved once here.
         */
        Reaction withId(ResourceLocation id) {
            return new Reaction(id, List.copyOf(first), List.copyOf(second), colour(color), icon,
                    particle, sound, List.copyOf(effects), priority);
        }
    }

    /**
     * All reactions as loaded, without pruning by school presence; {@link #active} is what the
     * current modlist can actually trigger.
     */
    private static volatile List<Reaction> loaded = List.of();
    /**
     * null means the set must be rebuilt. It is volatile so a reload is seen by other threads.
     */
    private static volatile List<Reaction> active;

    private Reactions() {}

    /** Everything that was loaded, including reactions whose schools are missing. */
    static List<Reaction> loadedAll() {
        return loaded;
    }

    static int colour(String hex) {
        try {
            // Accepts hex with or without '#' and keeps the low 24 bits. Example: "80E3B341" gives
            // 0xE3B341, but "FFE3B341" overflows int and falls back to the default.
            return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0xE3B341;
        }
    }

    /* ---------- the active set ---------- */

    /** Drops the cached active set so it is rebuilt on next use. */
    public static void invalidate() {
        active = null;
    }

    /** Which loaded reactions the current modlist can actually trigger. */
    public static List<Reaction> active() {
        // Read once into a local, so a concurrent invalidate cannot make this return null. Two
        // threads may rebuild at once, and they produce the same list.
        List<Reaction> list = active;
        if (list == null) {
            list = loaded.stream()
                    .map(Reactions::present)
                    .filter(Objects::nonNull)
                    .toList();
            active = list;
        }
        return list;
    }

    /**
     * Strips out schools that are not installed. Returns {@code null} when a side ends up empty
     * or both sides contain the wildcard.
     */
    private static Reaction present(Reaction r) {
        // The wildcard always survives the filter.
        List<String> first = r.first().stream().filter(Reactions::installed).toList();
        List<String> second = r.second().stream().filter(Reactions::installed).toList();
        if (first.isEmpty() || second.isEmpty()) return null;
        // Wildcards on both sides would match every pair.
        if (first.contains(ANY) && second.contains(ANY)) return null;
        return new Reaction(r.id(), first, second, r.color(), r.icon(),
                r.particle(), r.sound(), r.effects(), r.priority());
    }

    private static boolean installed(String school) {
        if (ANY.equals(school)) return true;
        ResourceLocation rl = ResourceLocation.tryParse(school);
        // The school must be registered and its namespace allowed.
        return rl != null && SchoolRegistry.REGISTRY.containsKey(rl) && AtlasSpells.allowed(rl.getNamespace());
    }

    /* ---------- matching ---------- */

    /**
     * Picks the one reaction for a pair of schools, if there is one.
     *
     * The more specific one (fewer wildcard sides) beats one with a wildcard, and among equally
     * specific ones a higher {@code priority} beats a lower one.
     */
    public static Reaction find(String schoolA, String schoolB) {
        return pick(active(), schoolA, schoolB);
    }

    /** The match itself over a given list. */
    static Reaction pick(List<Reaction> list, String schoolA, String schoolB) {
        Reaction best = null;
        for (Reaction r : list) {
            // better is strict, so on a full tie the earlier entry wins. The list is sorted by id,
            // which makes that the lowest id.
            if (fits(r.first(), r.second(), schoolA, schoolB)
                    && (best == null || better(r, best))) {
                best = r;
            }
        }
        return best;
    }

    static boolean fits(List<String> first, List<String> second, String schoolA, String schoolB) {
        // The same school never reacts with itself, even against a wildcard.
        if (schoolA.equals(schoolB)) return false;
        // Checked both ways round, so the order of the hits does not matter.
        return (has(first, schoolA) && has(second, schoolB))
                || (has(first, schoolB) && has(second, schoolA));
    }

    private static boolean has(List<String> side, String school) {
        return side.contains(school) || side.contains(ANY);
    }

    /** Number of sides that name schools without the wildcard. */
    private static int specificity(Reaction r) {
        // Example: fire + * scores 1, fire + ice scores 2.
        return (r.first().contains(ANY) ? 0 : 1) + (r.second().contains(ANY) ? 0 : 1);
    }

    private static boolean better(Reaction r, Reaction than) {
        int s = specificity(r) - specificity(than);
        return s != 0 ? s > 0 : r.priority() > than.priority();
    }

    public static boolean isActive(String id) {
        return active().stream().anyMatch(r -> r.id().toString().equals(id));
    }

    /* ---------- naming ---------- */

    /** Translated name of a reaction, falling back to its path in title case. */
    public static MutableComponent name(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        String path = rl == null ? id : rl.getPath();
        // Example: "spell_atlas:fire_ice" uses key "spell_atlas.reaction.spell_atlas.fire_ice"
        // with fallback "Fire Ice".
        String key = "spell_atlas.reaction." + (rl == null ? "" : rl.getNamespace() + ".") + path;
        return Component.translatableWithFallback(key, words(path));
    }

    static String words(String path) {
        StringBuilder out = new StringBuilder();
        // Splits on underscores and slashes. Empty parts are skipped, so "a__b/c" gives "A B C".
        for (String part : path.split("[_/]")) {
            if (part.isEmpty()) continue;
            out.append(out.isEmpty() ? "" : " ")
                    .append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /* ---------- view for the client (which reactions you have put together so far) ---------- */

    public static AtlasPayloads.ReactionList view(AtlasData data) {
        // With reactions off, the client gets empty lists.
        if (!AtlasConfig.REACTIONS.get()) {
            return new AtlasPayloads.ReactionList(List.of(), List.of());
        }
        // Discoveries of a reaction that is not active stay in the data, but are not sent to
        // the client.
        Set<String> ids = new HashSet<>();
        var views = new ArrayList<AtlasPayloads.ReactionView>();
        for (Reaction r : active()) {
            ids.add(r.id().toString());
            views.add(new AtlasPayloads.ReactionView(r.id().toString(), r.first(), r.second(),
                    r.color(), r.icon(), r.effects()));
        }
        return new AtlasPayloads.ReactionList(views,
                data.reactions().stream().filter(ids::contains).sorted().toList());
    }

    /* ---------- datapack ---------- */

    public static final class Loader extends SimpleJsonResourceReloadListener {
        public Loader() {
            // Reads json files from the spell_atlas_reactions folder of each data namespace.
            super(new Gson(), "spell_atlas_reactions");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                             ProfilerFiller profiler) {
            var list = new ArrayList<Reaction>();
            Validation.loading("reactions");
            // A failed parse is logged and recorded. resultOrPartial still keeps a partial result
            // when the codec can produce one.
            dev.zendera.spellatlas.ConfigFiles.overlay("reactions", files).forEach((id, json) ->
                    Def.CODEC.parse(JsonOps.INSTANCE, json)
                            .resultOrPartial(error -> {
                                LOGGER.warn("Spell Atlas: reaction {} is broken: {}", id, error);
                                Validation.broken("reactions", id, error);
                            })
                            .ifPresent(def -> list.add(def.withId(id))));
            // Always the same order, regardless of which pack defines what.
            list.sort(Comparator.comparing(r -> r.id().toString()));
            loaded = List.copyOf(list);
            // Cleared before active() is called, so the counts below come from the new list.
            active = null;
            Set<ResourceLocation> on = new HashSet<>();
            active().forEach(r -> on.add(r.id()));
            List<String> off = list.stream().map(Reaction::id).filter(id -> !on.contains(id))
                    .map(ResourceLocation::toString).toList();
            LOGGER.info("Spell Atlas: {} school reactions loaded, {} with their schools installed{}",
                    list.size(), on.size(),
                    off.isEmpty() ? "" : " (schools missing for: " + String.join(", ", off) + ")");
        }
    }
}
