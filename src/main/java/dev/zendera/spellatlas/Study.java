package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.item.Scroll;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Spell study: consuming a scroll of a discovered spell adds mastery for that spell, scaled by the spell's rarity and
 * limited by a daily cap. Spells that do not count for the atlas ({@link AtlasSpells#counts}) cannot be studied.
 */
public final class Study {

    private Study() {
    }

    /** Today's day number, counted from the epoch. */
    public static int today() {
        // LocalDate.now() uses the system default time zone, so the study day rolls over at
        // midnight in the server's zone. An epoch day number fits in an int.
        return (int) LocalDate.now().toEpochDay();
    }

    /**
     * The gain for a spell's rarity, clamped at the last configured value.
     *
     * @param rarity rarity value as an index, 0 = common; a value past the list uses the last entry
     * @param gains  per-rarity gains
     * @return the gain, or 0 when there are no gains configured or the rarity is negative
     */
    public static int gain(int rarity, List<Integer> gains) {
        // An empty gain list or a negative rarity gives 0, which study() then reports as capped
        // without taking the scroll.
        if (gains.isEmpty() || rarity < 0) return 0;
        // Rarities past the end reuse the last gain. With gains [1, 2, 4], rarity 5 reads index 2
        // and gives 4.
        return gains.get(Math.min(rarity, gains.size() - 1));
    }

    /**
     * Caps a gain to the daily allowance.
     *
     * @param gain      the gain to apply
     * @param usedToday the gain already counted today
     * @param cap       the daily cap, where 0 bars the study
     * @return the gain that actually lands, never negative
     */
    public static int granted(int gain, int usedToday, int cap) {
        // Only the part of the cap still unused today is granted. Gain 4, used 8, cap 10 gives 2.
        // Used 12 with cap 10 gives 0, not -2, and a cap of 0 always gives 0.
        return Math.max(0, Math.min(gain, cap - usedToday));
    }

    /**
     * A scroll bearing the spell, with its level read from the scroll's slot.
     *
     * @param slot  index of the scroll in the inventory
     * @param level the spell's level on the scroll
     */
    public record Found(int slot, int level) {
    }

    /** Finds the lowest-level scroll of the spell in the inventory, or {@code null} when there is none. */
    public static Found findScroll(Inventory inventory, AbstractSpell spell) {
        Found best = null;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!(stack.getItem() instanceof Scroll) || !ISpellContainer.isSpellContainer(stack)) continue;
            for (SpellSlot slot : ISpellContainer.get(stack).getActiveSpells()) {
                // Strict less-than keeps the earliest slot when several scrolls carry the same
                // lowest level.
                if (slot.getSpell() == spell && (best == null || slot.getLevel() < best.level())) {
                    best = new Found(i, slot.getLevel());
                }
            }
        }
        return best;
    }

    /**
     * The rarity tier value of a spell at a level.
     *
     * @param spell the spell to rate
     * @param level the level the scroll carries
     * @return the rarity value, 0 being common and the gains list being indexed by it
     */
    public static int rarity(AbstractSpell spell, int level) {
        return AtlasSpells.rarity(spell, level).getValue();
    }

    /** The configured per-rarity gains. */
    public static List<Integer> gains() {
        return AtlasConfig.STUDY_GAINS.get().stream().map(Integer::intValue).toList();
    }

    /**
     * Consumes a scroll of a discovered spell to study it, granting daily-capped mastery.
     *
     * @param player  the studying player; the scroll is taken from its inventory only when some gain remains today
     * @param spellId the spell to study
     */
    public static void study(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Each of these cases returns silently, with no message and no scroll taken.
        if (!AtlasConfig.STUDY.get() || !AtlasSpells.counts(spell)
                || !data.spells().contains(spell.getSpellId())) return;

        Found found = findScroll(player.getInventory(), spell);
        if (found == null) return;

        int day = today();
        int gain = granted(gain(rarity(spell, found.level()), gains()), data.studied(day),
                AtlasConfig.STUDY_CAP.get());
        // This covers the daily cap and also a rarity whose configured gain is 0. The scroll stays
        // in the inventory.
        if (gain <= 0) {
            player.displayClientMessage(Component.translatable("spell_atlas.study.capped")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // The scroll is consumed only once a positive gain is certain, and only one item from the
        // found stack.
        player.getInventory().getItem(found.slot()).shrink(1);
        player.getInventory().setChanged();
        // The day total is updated before the data is stored, so the next study today sees it in
        // studied(day).
        data.addStudied(day, gain);
        player.setData(SpellAtlas.DISCOVERED, data);
        AtlasEvents.addMastery(player, spell.getSpellId(), gain);
        // Each study counts towards study challenges.
        Challenges.progress(player, "study", "", 1);

        // The sync runs after the data is written, so the client receives the total that includes
        // this study.
        sync(player);
        player.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 0.9f);
        player.displayClientMessage(Component.translatable("spell_atlas.study.done",
                spell.getDisplayName(player), gain).withStyle(ChatFormatting.GOLD), true);
    }

    /** Pushes today's day number and studied total to the client. */
    public static void sync(ServerPlayer player) {
        int day = today();
        PacketDistributor.sendToPlayer(player,
                new AtlasPayloads.StudyState(day, player.getData(SpellAtlas.DISCOVERED).studied(day)));
    }
}
