package dev.zendera.spellatlas.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Names where each modifier on an attribute comes from, by matching the instance's modifiers
 * against those that equipment, Curios and active effects would grant. Modifiers nobody claims
 * are labelled by their namespace.
 *
 * Runs on the client only.
 */
final class BonusSources {

    /**
     * A display name paired with the modifier it explains.
     */
    record Source(Component name, AttributeModifier modifier) {}

    private BonusSources() {}

    /** Do two holders point at the same attribute? Identity first, then the value beneath it. */
    static boolean same(Holder<Attribute> a, Holder<Attribute> b) {
        return a == b || a.value() == b.value();
    }

    /** Every contribution to {@code attribute} on {@code player}, named and described. */
    static List<Source> of(Player player, Holder<Attribute> attribute) {
        // A null attribute, or one the player lacks, gives an empty list.
        AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
        if (instance == null) return List.of();

        // Candidates from every equipped item.
        List<Source> candidates = new ArrayList<>();
        // Each slot's modifiers are taken only for that slot, so an item held where it grants
        // nothing adds no candidate.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            stack.forEachModifier(slot, (a, m) -> {
                if (same(a, attribute)) candidates.add(new Source(stack.getHoverName(), m));
            });
        }

        // Curios contribute outside the vanilla slots; only present when that mod is.
        if (ModList.get().isLoaded("curios")) {
            try {
                // Adds into the same candidate list, after equipment and before effects.
                CuriosSources.collect(player, attribute, candidates);
            } catch (RuntimeException | LinkageError e) {
                // An unexpected Curios version must never break the tooltip; it names fewer sources.
            }
        }

        // Active effects contribute modifiers too.
        for (MobEffectInstance effect : player.getActiveEffects()) {
            // Builds the modifiers this effect gives at its current amplifier.
            effect.getEffect().value().createModifiers(effect.getAmplifier(), (a, m) -> {
                if (same(a, attribute))
                    candidates.add(new Source(effect.getEffect().value().getDisplayName(), m));
            });
        }

        // Name each modifier on the instance.
        List<Source> result = new ArrayList<>();
        // A matched candidate is removed, so two identical items each claim one modifier, not both
        // the same one.
        for (AttributeModifier modifier : instance.getModifiers()) {
            // Match by id first, then by amount and operation.
            Source match = null;
            for (Source c : candidates) {
                if (c.modifier().id().equals(modifier.id())) { match = c; break; }
            }
            if (match == null) {
                // This fallback uses exact double equality. The first candidate wins, in the order
                // equipment, Curios, effects.
                for (Source c : candidates) {
                    if (c.modifier().amount() == modifier.amount()
                            && c.modifier().operation() == modifier.operation()) {
                        match = c;
                        break;
                    }
                }
            }
            if (match != null) {
                candidates.remove(match);
                result.add(new Source(match.name(), modifier));
            } else if (modifier.id().getNamespace().equals("spell_atlas")
                    && modifier.id().getPath().startsWith("set/")) {
                // Unclaimed modifiers of our own are named by the prefix of their id path.
                result.add(new Source(Component.translatable("spell_atlas.bonus.set"), modifier));
            } else if (modifier.id().getNamespace().equals("spell_atlas")
                    && modifier.id().getPath().startsWith("card/")) {
                result.add(new Source(Component.translatable("spell_atlas.bonus.cards"), modifier));
            } else if (modifier.id().getNamespace().equals("spell_atlas")
                    && modifier.id().getPath().startsWith("knowledge")) {
                // No slash here: any path starting with "knowledge" matches.
                result.add(new Source(Component.translatable("spell_atlas.bonus.knowledge"), modifier));
            } else if (modifier.id().getNamespace().equals("spell_atlas")
                    && ownKey(modifier.id().getPath()) != null) {
                result.add(new Source(Component.translatable(ownKey(modifier.id().getPath())), modifier));
            } else {
                // Otherwise name the mod that added it.
                String ns = modifier.id().getNamespace();
                // Falls back to the namespace itself when no loaded mod has that id.
                String mod = ModList.get().getModContainerById(ns)
                        .map(m -> m.getModInfo().getDisplayName()).orElse(ns);
                // apotheosis and every apothic* namespace read as affixes; accessories as an
                // accessory.
                String key = (ns.equals("apotheosis") || ns.startsWith("apothic"))
                        ? "spell_atlas.bonus.affix"
                        : ns.equals("accessories") ? "spell_atlas.bonus.accessory"
                        : "spell_atlas.bonus.other";
                result.add(new Source(Component.translatable(key, mod), modifier));
            }
        }
        return result;
    }

    /** The label for one of our own bonus sources, by the path of its id. */
    private static String ownKey(String path) {
        // Null sends the modifier to the generic branch, which names it by its namespace.
        return path.startsWith("affinity/") ? "spell_atlas.bonus.affinity"
                : path.startsWith("title/") ? "spell_atlas.bonus.title"
                : path.startsWith("shop/") ? "spell_atlas.bonus.shop"
                : path.startsWith("nemesis/") ? "spell_atlas.bonus.nemesis"
                : path.equals("anomaly") ? "spell_atlas.bonus.anomaly"
                : null;
    }

    /** A modifier rendered as this player would read it. */
    static String format(AttributeModifier m, boolean percent) {
        double v = m.amount();
        return switch (m.operation()) {
            // ADD_VALUE shows as a percent only when asked: 0.15 gives "+15%". Otherwise it is
            // plain: 2 gives "+2".
            case ADD_VALUE -> percent ? signed(v * 100) + "%" : signed(v);
            // Always a percent: 0.1 gives "+10%".
            case ADD_MULTIPLIED_BASE -> signed(v * 100) + "%";
            // Shown as the factor it applies: 0.5 gives "x1.50", and 0 gives "x1".
            case ADD_MULTIPLIED_TOTAL -> "x" + trim(1 + v);
        };
    }

    private static String signed(double v) {
        // Negatives keep their own minus; zero gets a plus.
        return (v >= 0 ? "+" : "") + trim(v);
    }

    private static String trim(double v) {
        // Within 0.005 of a whole number it prints whole: 2.004 gives "2". Otherwise two decimals
        // in the default locale.
        return Math.abs(v - Math.round(v)) < 0.005 ? String.valueOf(Math.round(v))
                : String.format("%.2f", v);
    }

    /**
     * Append the breakdown to {@code lines}: one row per contribution, green when it helps,
     * red when it hurts, a quiet note when nothing bonuses this attribute at all.
     */
    static void appendLines(List<Component> lines, Player player,
                            Holder<Attribute> attribute, boolean percent) {
        List<Source> sources = of(player, attribute);
        if (sources.isEmpty()) {
            lines.add(Component.translatable("spell_atlas.bonus.none")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        for (Source s : sources) {
            // A zero amount counts as helping and shows green.
            boolean positive = s.modifier().amount() >= 0;
            lines.add(Component.literal(format(s.modifier(), percent) + "  ")
                    .withStyle(positive ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .append(s.name().copy().withStyle(ChatFormatting.GRAY)));
        }
    }

    /** Group contributions by source name, combining same-operation modifiers. */
    static List<Source> merge(List<Source> sources) {
        // Rows are grouped by rendered name and operation, in order of first appearance. A row
        // keeps the first id and sums the amounts, compounding ADD_MULTIPLIED_TOTAL factors: two
        // +0.1 ADD_MULTIPLIED_BASE rows under one name become "+20%".
        List<Source> out = new ArrayList<>();
        for (Source s : sources) {
            int at = -1;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).name().getString().equals(s.name().getString())
                        && out.get(i).modifier().operation() == s.modifier().operation()) {
                    at = i;
                    break;
                }
            }
            if (at < 0) out.add(s);
            else {
                AttributeModifier m = out.get(at).modifier();
                double extra = m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                        ? m.amount() * s.modifier().amount() : 0;
                out.set(at, new Source(out.get(at).name(), new AttributeModifier(
                        m.id(), m.amount() + s.modifier().amount() + extra, m.operation())));
            }
        }
        return out;
    }

    /** Like {@link #appendLines} but with same-named sources combined. */
    static void appendMergedLines(List<Component> lines, Player player,
                                  Holder<Attribute> attribute, boolean percent) {
        // Same output as appendLines, but with the merged rows.
        List<Source> sources = merge(of(player, attribute));
        if (sources.isEmpty()) {
            lines.add(Component.translatable("spell_atlas.bonus.none")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        for (Source s : sources) {
            boolean positive = s.modifier().amount() >= 0;
            lines.add(Component.literal(format(s.modifier(), percent) + "  ")
                    .withStyle(positive ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .append(s.name().copy().withStyle(ChatFormatting.GRAY)));
        }
    }
}
