/*
 * check reads the player's AtlasData attachment and walks three kinds of progress in turn
 * (completed schools, discovery milestones, mastery ranks). For each one reached, it adds a key
 * such as "school:<id>" to the claimed set, and only when that add returns true does it roll a
 * reward table through roll and queue a chat line. If anything was claimed, the data is written
 * back to the player and one or more gold messages are sent. randomScroll hands out a single
 * scroll directly, and bonus passes its arguments to every callback in BONUSES.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Loot-table rewards for collection progress — discovering every spell in a school, passing broadcast
 * milestones, and reaching mastery ranks. Each grants a roll of a reward loot table
 * ({@code spell_atlas:rewards/*}); extra rewards can be registered in {@link #BONUSES}. Each unique
 * reward fires once, tracked in {@link AtlasData#claimed()}.
 */
public final class Rewards {
    /** A custom reward, invoked through {@link #bonus}. */
    public interface Bonus {
        /**
         * Called once per registered bonus each time bonus runs, with the same player, source
         * label and tier that bonus received.
         */
        void give(ServerPlayer player, String source, int tier);
    }

    /**
     * A copy-on-write list lets bonuses be added or removed while bonus is iterating; each loop
     * walks a snapshot of the list as it was when the loop started.
     */
    public static final List<Bonus> BONUSES = new CopyOnWriteArrayList<>();

    /**
     * Runs the bonuses in registration order; an exception thrown by one propagates and skips the
     * ones after it.
     */
    public static void bonus(ServerPlayer player, String source, int tier) {
        for (Bonus b : BONUSES) b.give(player, source, tier);
    }

    private Rewards() {
    }

    /** Gives the player a scroll of a random lootable spell, at least at rare level where possible. */
    public static void randomScroll(ServerPlayer player) {
        List<AbstractSpell> pool = AtlasSpells.all().stream().filter(AbstractSpell::allowLooting).toList();
        // With no lootable spells registered, the player gets nothing and no error is raised.
        if (pool.isEmpty()) return;
        AbstractSpell spell = pool.get(player.getRandom().nextInt(pool.size()));
        // Clamps the lowest rare level into the spell's own range. With min 1, max 5 and a rare
        // threshold of 3 the scroll is level 3; a threshold of 7 is capped to 5, and a threshold
        // of 0 is raised to 1.
        int level = Math.max(spell.getMinLevel(),
                Math.min(spell.getMaxLevel(), AtlasSpells.minLevelForRarity(spell, SpellRarity.RARE)));
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        // Attaches a spell container holding just this spell and level, which is what turns the
        // blank scroll item into a scroll of that spell.
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(spell, level, scroll));
        // When the inventory cannot take the scroll, it is dropped at the player instead, so the
        // reward is never lost.
        if (!player.getInventory().add(scroll)) {
            player.drop(scroll, false);
        }
    }

    /**
     * table is a path under the spell_atlas namespace, so "rewards/milestone" resolves to
     * spell_atlas:rewards/milestone. The table is rolled with the advancement-reward context, with
     * the player as this-entity and their position as origin.
     */
    public static void roll(ServerPlayer player, String table) {
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath("spell_atlas", table));
        LootTable loot = player.server.reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(player.serverLevel())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .create(LootContextParamSets.ADVANCEMENT_REWARD);
        // Each generated stack goes into the inventory if it fits; otherwise it is dropped at the
        // player.
        for (ItemStack stack : loot.getRandomItems(params)) {
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }
    }

    /**
     * Meant to be called again whenever progress may have changed. Repeat calls are cheap on
     * rewards, because every grant is keyed in the claimed set.
     */
    public static void check(ServerPlayer player) {
        if (!AtlasConfig.COLLECTION_REWARDS.get()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<Component> given = new ArrayList<>();
        // Completed schools.
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            List<AbstractSpell> forSchool = AtlasSpells.forSchool(school);
            // The isEmpty test matters because allMatch on an empty list is true; without it a
            // school with no spells would count as complete. The claimed add comes last in the
            // condition so a key is recorded only for a school that really is complete.
            if (!forSchool.isEmpty()
                    && forSchool.stream().allMatch(spell -> data.spells().contains(spell.getSpellId()))
                    && data.claimed().add("school:" + school.getId())) {
                roll(player, "rewards/school_complete");
                given.add(Component.translatable("spell_atlas.reward.school", school.getDisplayName()));
            }
        }
        // Discovery milestones — reward every tier the count has reached.
        long known = data.spells().stream().filter(AtlasSpells::counts).count();
        // Every milestone at or below the count is granted if unclaimed. With 25 counted spells
        // and milestones 10, 20 and 50, the first call grants 10 and 20, and 50 waits.
        for (int milestone : AtlasConfig.BROADCAST_MILESTONES.get()) {
            if (known >= milestone && data.claimed().add("milestone:" + milestone)) {
                roll(player, "rewards/milestone");
                given.add(Component.translatable("spell_atlas.reward.milestone", milestone));
            }
        }
        // Mastery — one reward per rank reached per spell, using the server-side thresholds.
        List<Integer> thresholds = Mastery.serverThresholds();
        for (Map.Entry<String, Integer> e : data.casts().entrySet()) {
            // Cast counts for spells that AtlasSpells does not count are ignored entirely, and so
            // are never rewarded.
            if (!AtlasSpells.counts(e.getKey())) continue;
            int rank = Mastery.rank(e.getValue(), thresholds);
            // Starting from rank 1 means ranks skipped between two checks are all granted. A spell
            // first seen at rank 4 grants ranks 1 to 4 and rolls mastery_1, mastery_2, mastery_3
            // and mastery_3, since ranks above 3 reuse the third table.
            for (int r = 1; r <= rank; r++) {
                if (data.claimed().add("mastery:" + e.getKey() + ":" + r)) {
                    roll(player, "rewards/mastery_" + Math.min(r, 3));
                    given.add(Component.translatable("spell_atlas.reward.mastery",
                            SpellRegistry.getSpell(e.getKey()).getDisplayName(player), Mastery.roman(r)));
                }
            }
        }
        // When nothing new was claimed, the data is not written back and no message is sent.
        if (given.isEmpty()) return;
        // Stores the data with its new claimed keys back on the player attachment, which is what
        // stops these rewards from firing again.
        player.setData(SpellAtlas.DISCOVERED, data);
        // Up to three rewards are listed one by one; more are summarised in a single line.
        if (given.size() <= 3) {
            for (Component reason : given) {
                player.sendSystemMessage(Component.translatable("spell_atlas.reward", reason)
                        .withStyle(ChatFormatting.GOLD));
            }
        } else {
            // Four or more rewards collapse to a single line carrying the count; five rewards show
            // one message with 5.
            player.sendSystemMessage(Component.translatable("spell_atlas.reward.many", given.size())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
