package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.time.LocalDate;
import java.util.List;
import java.util.Random;

/**
 * The spell of the day: rolled from the calendar day, so it stays the same all day, among the
 * spells that can be crafted or looted.
 */
public final class DailySpell {

    /**
     * No real day equals this, so the first call always rolls.
     */
    private static long day = Long.MIN_VALUE;
    /** The day refresh() last reported, so a roll made by get() is still reported once. */
    private static long reported = Long.MIN_VALUE;
    private static String current = "";

    private DailySpell() {}

    /** The rolled spell, empty when switched off or when no spell qualifies. */
    public static String get() {
        roll();
        return AtlasConfig.SPELL_OF_DAY.get() ? current : "";
    }

    /** Rolls a new spell when the calendar day changed; true when a new day started since the last refresh. */
    public static boolean refresh() {
        roll();
        if (day == reported) return false;
        reported = day;
        return true;
    }

    private static void roll() {
        // Uses the system's local date, so the spell changes at local midnight.
        var today = LocalDate.now().toEpochDay();
        if (today == day) return;
        day = today;
        // Only spells that can be crafted or looted qualify.
        current = pick(today, AtlasSpells.all().stream()
            .filter(s -> s.allowCrafting() || s.allowLooting())
            .map(AbstractSpell::getSpellId).toList());
    }

    static String pick(long epochDay, List<String> pool) {
        // The seed depends only on the day, e.g. day 20000 gives seed 620007. The same pool in the
        // same order gives the same spell all day; a changed pool can change the pick.
        return pool.isEmpty() ? "" : pool.get(new Random(epochDay * 31 + 7).nextInt(pool.size()));
    }
}
