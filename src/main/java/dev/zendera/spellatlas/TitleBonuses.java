package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Gameplay effects of titles. A title's bonus applies only while it is worn, through transient attribute modifiers.
 */
public final class TitleBonuses {

    private TitleBonuses() {
    }

    /**
     * The title currently worn for its bonus, the empty string when none.
     *
     * @param data the player's atlas data
     * @return the worn title id, or {@code ""} when no title is shown or title bonuses are off
     */
    public static String worn(AtlasData data) {
        // With title bonuses off nothing counts as worn, so apply() removes every title modifier.
        return AtlasConfig.TITLE_BONUSES.get() ? Titles.shown(data) : "";
    }

    /**
     * Whether the player currently wears a given title.
     *
     * @param player the player to check
     * @param title  the title id to compare
     * @return {@code true} when the title is the one worn
     */
    public static boolean wears(ServerPlayer player, String title) {
        // When no title is worn, worn() is "", so wears(player, "") returns true.
        return title.equals(worn(player.getData(SpellAtlas.DISCOVERED)));
    }

    /**
     * Every title id that can be earned. School titles cover only schools that have counted spells.
     *
     * @return the title ids in canonical order
     */
    public static List<String> all() {
        List<String> out = new ArrayList<>();
        // The order here (discovery, schools, grandmaster, alchemist, hunter, nemesis, then
        // sources) is the canonical listing order.
        for (int n : Titles.DISCOVER) out.add("discover:" + n);
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            // Schools with no counted spells are left out, matching Titles.earned, which never
            // grants them.
            if (!AtlasSpells.forSchool(school).isEmpty()) out.add("school:" + school.getId());
        }
        out.add("grandmaster");
        out.add("alchemist");
        out.add("hunter");
        // Nemesis titles are listed only while the nemesis option is on.
        if (AtlasConfig.NEMESIS.get()) for (int n : Titles.NEMESIS) out.add("nemesis:" + n);
        // Titles from registered sources.
        for (Titles.Source source : Titles.SOURCES) out.addAll(source.all());
        return out;
    }

    /**
     * The condition to earn a title.
     *
     * @param id the title id
     * @return the requirement line
     */
    public static Component requirement(String id) {
        // Sources are checked first, so a source owning an id overrides the core handling below.
        Titles.Source source = Titles.source(id);
        if (source != null) return source.requirement(id);
        // The offsets 9, 8 and 6 are the lengths of "discover:", "nemesis:" and "beast:". For
        // example, "discover:50" passes "50".
        if (id.startsWith("discover:")) return Component.translatable("spell_atlas.title.req.discover", id.substring(9));
        if (id.startsWith("school:")) return Component.translatable("spell_atlas.title.req.school", schoolName(id));
        if (id.startsWith("nemesis:"))
            return Component.translatable("spell_atlas.title.req.nemesis", id.substring(8));
        if (id.startsWith("beast:"))
            return Component.translatable("spell_atlas.title.req.beast", BeastKnowledge.pageName(id.substring(6)));
        // Plain ids such as grandmaster, alchemist and hunter fall through to a key built from the
        // id itself.
        return Component.translatable("spell_atlas.title.req." + id);
    }

    /**
     * The gameplay bonus of a title, formatted from the current balance numbers.
     *
     * @param id the title id
     * @return the bonus line, empty for titles with none
     */
    public static Component bonus(String id) {
        Titles.Source source = Titles.source(id);
        if (source != null) return source.bonus(id);
        return switch (id) {
            case "discover:10" -> Component.translatable("spell_atlas.title.bonus.discover_10",
                    Balance.i("titles.apprenticeMana"));
            case "discover:50" -> Component.translatable("spell_atlas.title.bonus.discover_50",
                    Perks.pct(Balance.d("titles.adeptPower")));
            case "discover:100" -> Component.translatable("spell_atlas.title.bonus.discover_100",
                    Perks.pct(Balance.d("titles.magusPower")), Balance.i("titles.magusMana"));
            case "discover:250" -> Component.translatable("spell_atlas.title.bonus.discover_250",
                    Perks.pct(Balance.d("titles.archmagePower")), Perks.pct(Balance.d("titles.archmageCooldown")));
            case "grandmaster" -> Component.translatable("spell_atlas.title.bonus.grandmaster",
                    Perks.pct(Balance.d("titles.grandmasterChance")));
            case "alchemist" -> Component.translatable("spell_atlas.title.bonus.alchemist",
                    Perks.pct(Balance.d("titles.alchemistReactions") - 1));
            case "hunter" -> Component.translatable("spell_atlas.title.bonus.hunter", Balance.i("titles.hunterTiers"));
            // Each nemesis rank has its own balance key. "nemesis:5" reads titles.nemesisDamage_5.
            default -> id.startsWith("nemesis:")
                    ? Component.translatable("spell_atlas.title.bonus.nemesis",
                    Perks.pct(Balance.d("titles.nemesisDamage_" + id.substring(8))))
                    : id.startsWith("school:")
                    ? Component.translatable("spell_atlas.title.bonus.school",
                    Perks.pct(Balance.d("titles.schoolMasterPower")), schoolName(id))
                    : Component.empty();
        };
    }

    private static Component schoolName(String id) {
        // An id that does not parse leaves rl null, and the name then reads as the literal text
        // "null".
        ResourceLocation rl = ResourceLocation.tryParse(id.substring("school:".length()));
        SchoolType school = rl == null ? null : SchoolRegistry.getSchool(rl);
        return school == null ? Component.literal(String.valueOf(rl)) : school.getDisplayName();
    }

    /**
     * Reflects the currently worn title onto the player's attributes: spell power, max mana, cooldown reduction and a
     * school's power, depending on the title. Modifiers of titles not worn are removed.
     *
     * @param player the player whose attributes to sync
     */
    public static void apply(ServerPlayer player) {
        // Every attribute slot is set on each call, with 0 for titles that don't grant it.
        // Switching titles therefore removes the previous title's modifiers. School slots split
        // the id into namespace and path, because a resource path cannot contain ':'.
        String title = worn(player.getData(SpellAtlas.DISCOVERED));
        set(player, AttributeRegistry.SPELL_POWER, "power",
                switch (title) {
                    case "discover:50" -> Balance.d("titles.adeptPower");
                    case "discover:100" -> Balance.d("titles.magusPower");
                    case "discover:250" -> Balance.d("titles.archmagePower");
                    default -> 0.0;
                }, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, AttributeRegistry.MAX_MANA, "mana",
                switch (title) {
                    case "discover:10" -> Balance.d("titles.apprenticeMana");
                    case "discover:100" -> Balance.d("titles.magusMana");
                    default -> 0.0;
                }, AttributeModifier.Operation.ADD_VALUE);
        set(player, AttributeRegistry.COOLDOWN_REDUCTION, "cooldown",
                switch (title) {
                    case "discover:250" -> Balance.d("titles.archmageCooldown");
                    default -> 0.0;
                }, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // A school-master title boosts that school only.
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            set(player, SchoolAttributes.power(school),
                    "school/" + school.getId().getNamespace() + "/" + school.getId().getPath(),
                    title.equals("school:" + school.getId())
                            ? Balance.d("titles.schoolMasterPower") : 0.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
    }

    private static void set(ServerPlayer player, Holder<Attribute> attribute, String path, double amount,
                            AttributeModifier.Operation operation) {
        // A null attribute holder, or an attribute the player lacks, is skipped silently.
        AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
        if (instance == null) return;
        // Each slot uses one fixed modifier id, so a bonus is replaced rather than stacked.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spell_atlas", "title/" + path);
        AttributeModifier current = instance.getModifier(id);
        if (amount == 0) {
            if (current != null) instance.removeModifier(id);
        } else if (current == null || current.amount() != amount) {
            // Transient modifiers are not saved with the player, so the bonus exists only while
            // apply() keeps it in place.
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }
}
