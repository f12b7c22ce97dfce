/*
 * explored bumps the player's kill or chest counter. When that counter reaches the configured
 * interval, give runs: it may hand the turn to Nemeses, or pick a spell the player neither knows
 * nor already has a rumour about. For that spell it draws one hint from the spell's known
 * droppers, carrier items, forging and loot. The rumour is stored as "spellId|kind|detail" in
 * AtlasData's rumour list, announced in chat with a clickable guide link, and the whole list is
 * synced to the client. text later turns a stored string back into the shown line, and carriers
 * lazily caches which items carry which spells.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.item.Scroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rumours: exploring the world hears rumours about spells you don't know yet. Where a rumour points is
 * decided once when it is heard, and is one of: a mob known to drop the spell, an item that carries it,
 * forging (if the spell can be crafted), loot (if the spell can be looted), or unknown. Rumours are stored
 * on {@link AtlasData} and rendered through the locale keys.
 */
public final class Rumours {
    /**
     * Cap on stored rumours; when a new one pushes the list past this size, the oldest entries at
     * the front are removed.
     */
    public static final int MAX = 12;

    private Rumours() {
    }

    /**
     * One shared generator drives the nemesis roll, the spell pick and the hint pick, independent
     * of the player's own random source.
     */
    private static final Random RANDOM = new Random();
    /** Carrier item ids per spell id, built lazily by instantiating preset containers. */
    private static Map<String, List<String>> carriers;

    /**
     * The first call scans every registered item that is a preset spell container but not a
     * Scroll. It builds a stack, lets the item fill its container, and records the item id under
     * each active spell. The map is built once and reused. An item whose setup throws is skipped,
     * so the scan cannot be aborted by it.
     */
    private static List<String> carriers(String spell) {
        if (carriers == null) {
            carriers = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                // Scrolls are left out, so a carrier hint never points at a plain scroll.
                if (item instanceof IPresetSpellContainer preset && !(item instanceof Scroll)) {
                    try {
                        ItemStack stack = new ItemStack(item);
                        preset.initializeSpellContainer(stack);
                        if (ISpellContainer.isSpellContainer(stack)) {
                            for (SpellSlot slot : ISpellContainer.get(stack).getActiveSpells()) {
                                carriers.computeIfAbsent(slot.getSpell().getSpellId(), k -> new ArrayList<>())
                                        .add(BuiltInRegistries.ITEM.getKey(item).toString());
                            }
                        }
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            }
        }
        // A spell no item carries yields an empty list, and therefore adds no "carried" options.
        return carriers.getOrDefault(spell, List.of());
    }

    /** One exploration step; hears a rumour every configured number of kills/chests. */
    public static void explored(ServerPlayer player, boolean chest) {
        // With rumours disabled, exploration is not counted at all.
        if (!AtlasConfig.RUMOURS.get()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        int count = data.addExploration(chest);
        int every = chest ? AtlasConfig.RUMOUR_CHESTS.get() : AtlasConfig.RUMOUR_KILLS.get();
        // Using >= means a counter already past a newly lowered interval still fires. With an
        // interval of 5 chests, the fifth chest resets the counter and a rumour is given.
        if (count >= every) {
            data.resetExploration(chest);
            give(player, data);
        }
        // The data is written back on every step, so the counter keeps its progress even when no
        // rumour fires.
        player.setData(SpellAtlas.DISCOVERED, data);
    }

    private static void give(ServerPlayer player, AtlasData data) {
        // A nemesis rumour replaces the normal one only when nemeses are on, the roll falls under
        // the configured chance, and Nemeses reports it handled the rumour; otherwise the normal
        // pick follows. In both cases the counter was already reset.
        if (Nemeses.on() && RANDOM.nextDouble() < Balance.d("nemesis.rumourChance")
                && Nemeses.get(player.server).rumour(player)) return;
        // Rumour a spell you don't know and aren't already hearing about.
        List<String> taken = data.rumours().stream().map(r -> r.split("\\|")[0]).toList();
        List<AbstractSpell> candidates = AtlasSpells.all().stream()
                .filter(s -> !data.spells().contains(s.getSpellId()) && !taken.contains(s.getSpellId()))
                .toList();
        // When every spell is known or already rumoured, nothing is heard, even though the counter
        // has been spent.
        if (candidates.isEmpty()) return;
        AbstractSpell spell = candidates.get(RANDOM.nextInt(candidates.size()));

        List<String> options = new ArrayList<>();
        // Each dropper and each carrier adds its own option, so the hint kind is weighted by how
        // many sources exist. With three droppers, one carrier and a craftable spell there are
        // five options, and "dropped" has a 3 in 5 chance.
        if (player.server != null && AtlasConfig.BESTIARY.get()) {
            for (String mob : Bestiary.get(player.server).droppers(spell.getSpellId())) {
                options.add("dropped|" + mob);
            }
        }
        for (String item : carriers(spell.getSpellId())) {
            options.add("carried|" + item);
        }
        // Forge and loot hints carry an empty detail, which text depends on splitting with a limit
        // of -1.
        if (spell.allowCrafting()) options.add("forge|");
        if (spell.allowLooting()) options.add("loot|");
        // The "unknown" kind is only used when no other source applies, so options is never empty
        // when the pick below runs.
        if (options.isEmpty()) options.add("unknown|");

        // Stored as "spellId|kind|detail"; only the newest MAX rumours are kept.
        String rumour = spell.getSpellId() + "|" + options.get(RANDOM.nextInt(options.size()));
        // With MAX at 12, adding a thirteenth rumour removes the entry at index 0, the oldest.
        data.rumours().add(rumour);
        while (data.rumours().size() > MAX) data.rumours().remove(0);

        // A clickable suffix runs the guide command that opens the rumour page, with a hover hint.
        MutableComponent link = Component.literal(" [")
                .append(Component.translatable("spell_atlas.tip.open")).append("]")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/spellatlasguide rumours"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("spell_atlas.tip.open_hover"))));
        player.sendSystemMessage(Component.translatable("spell_atlas.rumour.heard", text(rumour))
                .withStyle(ChatFormatting.LIGHT_PURPLE).append(link));
        // Sends a copy of the full list, not just the new entry, so the client view is replaced
        // wholesale.
        PacketDistributor.sendToPlayer(player,
                new AtlasPayloads.Rumours(List.copyOf(data.rumours())));
    }

    /** Renders a stored rumour {@code "spellId|kind|detail"} as the rumour line shown to the player. */
    public static MutableComponent text(String rumour) {
        // The -1 limit keeps trailing empty fields: "id|forge|" splits into three parts, with the
        // last one empty. Without it the result would have two parts and the rumour would render
        // as "?".
        String[] parts = rumour.split("\\|", -1);
        AbstractSpell spell = SpellRegistry.getSpell(parts[0]);
        // An unregistered id, the registry's empty spell, or a string with fewer than three fields
        // all render as a bare "?".
        if (spell == null || spell == SpellRegistry.none() || parts.length < 3) {
            return Component.literal("?");
        }
        // Clamps the rarity value into the enum's index range, so a negative value maps to the
        // first rarity and a value past the end maps to the last.
        SpellRarity rarity = SpellRarity.values()[
                Math.max(0, Math.min(AtlasSpells.rarity(spell, spell.getMinLevel()).getValue(),
                        SpellRarity.values().length - 1))];
        Component rarityName = rarity.getDisplayName().copy().withStyle(rarity.getChatFormatting());
        Component school = spell.getSchoolType().getDisplayName();
        // The "unknown" kind and any unrecognised kind both fall through to the default line.
        return switch (parts[1]) {
            case "dropped" -> Component.translatable("spell_atlas.rumour.dropped",
                    entityName(parts[2]), rarityName, school);
            case "carried" -> Component.translatable("spell_atlas.rumour.carried",
                    itemName(parts[2]), rarityName, school);
            case "forge" -> {
                // Name the first item tagged as the school's focus, if any.
                Component focus = Component.literal("?");
                // Uses the first item the school's focus tag holds, in the tag's own order; a
                // missing or empty tag leaves "?".
                var tag = BuiltInRegistries.ITEM.getTag(spell.getSchoolType().getFocus());
                if (tag.isPresent() && tag.get().size() > 0) {
                    Holder<Item> first = tag.get().get(0);
                    focus = new ItemStack(first).getHoverName();
                }
                yield Component.translatable("spell_atlas.rumour.forge", rarityName, school, focus);
            }
            case "loot" -> Component.translatable("spell_atlas.rumour.loot", rarityName, school);
            default -> Component.translatable("spell_atlas.rumour.unknown", rarityName, school);
        };
    }

    /** A stored rumour's spell id. */
    public static String spellOf(String rumour) {
        // A string with no separator returns the whole string as the spell id.
        return rumour.split("\\|", -1)[0];
    }

    private static Component entityName(String id) {
        // A malformed id, or one not registered as an entity type, is shown as its raw text
        // instead of a translated name.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                ? BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription()
                : Component.literal(id);
    }

    /**
     * Same fallback for items: an unparsable or unregistered id is shown verbatim.
     */
    private static Component itemName(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl)).getHoverName()
                : Component.literal(id);
    }
}
