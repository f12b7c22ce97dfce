/*
 * Builds the display text for a reaction: its colored name, the schools on each side, and one
 * translated line per effect scaled by a strength factor. The effects method maps each effect
 * through effect, which picks a key under spell_atlas.reaction.effect by type and formats numbers
 * with pct and num.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.Reactions;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

final class ReactionText {
    private ReactionText() {
    }

    static MutableComponent name(AtlasPayloads.ReactionView r) {
        return Reactions.name(r.id()).withColor(r.color());
    }

    /**
     * When known is false the second side is hidden, giving text such as "Fire + ?".
     */
    static Component schools(AtlasPayloads.ReactionView r, boolean known) {
        MutableComponent out = side(r.first()).copy().append(" + ");
        return known ? out.append(side(r.second())) : out.append("?");
    }

    /**
     * Each id "*" becomes the translated any label, a registered school id its display name, and
     * anything else the raw id; repeated names collapse to one in first-seen order, joined by " /
     * ".
     */
    private static Component side(List<String> schools) {
        Set<String> names = new LinkedHashSet<>();
        for (String id : schools) {
            if ("*".equals(id)) {
                names.add(Component.translatable("spell_atlas.reaction.any").getString());
                continue;
            }
            // tryParse yields null for malformed ids, so they fall through to the raw string
            // instead of throwing.
            ResourceLocation rl = ResourceLocation.tryParse(id);
            SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
            names.add(school == null ? id : Names.school(school).getString());
        }
        return Component.literal(String.join(" / ", names));
    }

    /**
     * Turns a fraction into a whole percent, e.g. 0.255 becomes 25.5, rounds to 26 and gives
     * "26%".
     */
    private static String pct(double v) {
        return Math.round(v * 100) + "%";
    }

    /**
     * Whole values print without decimals (3.0 gives "3"); others keep one decimal, e.g. 2.46
     * becomes 24.6, rounds to 25 and gives "2.5".
     */
    private static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10) / 10.0);
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("spell_atlas.reaction.effect." + key, args);
    }

    static java.util.List<Component> effects(AtlasPayloads.ReactionView r, double strength) {
        java.util.List<Component> out = new java.util.ArrayList<>();
        for (Reactions.Effect e : r.effects()) out.add(effect(e, strength));
        return out;
    }

    static Component effect(Reactions.Effect e, double strength) {
        return switch (e.type()) {
            // The value is a multiplier, so 1 is subtracted before scaling: value 1.5 at strength
            // 2 gives 0.5 * 2 = 1.0, shown as "100%".
            case "damage" -> tr("damage", pct((e.value() - 1) * strength));
            case "splash" -> tr("splash", pct(e.value() * strength), num(e.radius()));
            case "chain" -> tr("chain", Math.max(1, e.count()), pct(e.value() * strength), num(e.radius()));
            case "burn" -> e.radius() > 0
                    ? tr("burn_area", num(e.radius()), e.seconds())
                    : tr("burn", e.seconds());
            case "vulnerable" -> tr("vulnerable", pct((e.value() - 1) * strength), e.seconds());
            case "heal" -> e.radius() > 0
                    ? tr("heal_area", num(e.radius()), pct(e.value() * strength))
                    : tr("heal", pct(e.value() * strength));
            // A negative value reads as a pull; the magnitude itself is not shown.
            case "knockback" -> tr(e.value() < 0 ? "pull" : "knockback");
            case "mana" -> tr("mana", num(e.value() * strength));
            case "effect" -> {
                ResourceLocation rl = ResourceLocation.tryParse(e.id());
                Holder.Reference<MobEffect> holder = rl == null ? null
                        : BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElse(null);
                MutableComponent name = holder == null ? Component.literal(e.id())
                        : holder.value().getDisplayName().copy();
                // The amplifier is zero-based, so amplifier 1 shows as level II and amplifier 0
                // adds no suffix.
                if (e.amplifier() > 0) name.append(" " + Mastery.roman(e.amplifier() + 1));
                // Durations below one second are shown as 1.
                int seconds = Math.max(1, e.seconds());
                // Any target other than caster or allies takes the default wording, which names a
                // radius only when it is positive.
                yield switch (e.target()) {
                    case "caster" -> tr("effect_caster", name, seconds);
                    case "allies" -> tr("effect_allies", name, seconds, num(Math.max(1, e.radius())));
                    default -> e.radius() > 0
                            ? tr("effect_area", name, seconds, num(e.radius()))
                            : tr("effect_target", name, seconds);
                };
            }
            // Unrecognised types show their raw type string.
            default -> Component.literal(e.type());
        };
    }
}
