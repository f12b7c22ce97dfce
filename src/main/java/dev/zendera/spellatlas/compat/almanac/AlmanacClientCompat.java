/*
 * Adds the client-side almanac features to the Atlas screens by appending hooks to three lists
 * owned by other classes. These are a stats section built from live almanac counters, a note on
 * spell cards, and a link that opens the almanac. init is what installs them, so none appear until
 * it has run.
 */
package dev.zendera.spellatlas.compat.almanac;

import dev.zendera.artificersalmanac.api.ArtificersAlmanacApi;
import dev.zendera.artificersalmanac.api.ArtificersAlmanacClientApi;
import dev.zendera.spellatlas.client.AtlasScreen;
import dev.zendera.spellatlas.client.SpellCard;
import dev.zendera.spellatlas.client.StatsPanel;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Client half of the Artificer's Almanac bridge: the stats panel section,
 * the almanac link, and the imbued-spell note.
 */
public final class AlmanacClientCompat {
    private AlmanacClientCompat() {}

    public static void init() {
        // rows() is called inside the lambda, so the counts are fetched again each time the
        // section is drawn rather than captured once at init.
        StatsPanel.SECTIONS.add((g, font, x, y, w) -> StatsPanel.rows(g, font,
                Component.translatable("spell_atlas.artifice.stats"),
                rows(), x, y, w));
        SpellCard.NOTES.add(AlmanacClientCompat::imbuedNote);
        AtlasScreen.LINKS.add(new AtlasScreen.Link(
                "artificers_almanac:almanac",
                Component.translatable("spell_atlas.artifice.open"),
                ArtificersAlmanacClientApi::openAlmanac));
    }

    /** Notes the imbue level when the spell is imbued into an item held in either hand. */
    private static Component imbuedNote(AbstractSpell spell) {
        // Returns null when there is no local player or when neither hand holds an item imbued
        // with this spell.
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return null;
        // The main hand is checked first, so when both hands hold this spell the main hand's level
        // is shown.
        for (ItemStack s : List.of(p.getMainHandItem(), p.getOffhandItem()))
            if (ArtificersAlmanacApi.imbuedSpell(s).equals(spell.getSpellId()))
                return Component.translatable("spell_atlas.artifice.imbued",
                        ArtificersAlmanacApi.imbuedLevel(s));
        return null;
    }

    /**
     * Each name is both the suffix of its translation key and the counter asked of the almanac,
     * and the rows are listed in this order.
     */
    private static final String[] COUNTERS =
            {"forged", "assembled", "salvaged", "seals", "vaults", "identified", "imbued"};

    private static List<Map.Entry<Component, String>> rows() {
        List<Map.Entry<Component, String>> rows = new ArrayList<>();
        for (String c : COUNTERS)
            rows.add(new AbstractMap.SimpleEntry<>(
                    Component.translatable("spell_atlas.artifice.stat." + c),
                    String.valueOf(ArtificersAlmanacClientApi.count(c))));
        var collection = Component.translatable("spell_atlas.artifice.stat.collection");
        int have = ArtificersAlmanacClientApi.collected();
        int total = ArtificersAlmanacClientApi.collectionSize();
        // With 7 of 20 collected this reads "7/20 (35%)", using integer division that truncates;
        // when the total is 0 the percentage is left off, which avoids dividing by zero.
        rows.add(new AbstractMap.SimpleEntry<>(collection, have + "/" + total
                + (total > 0 ? " (" + have * 100 / total + "%)" : "")));
        // The table tier is read through the same counter lookup and always comes last.
        rows.add(new AbstractMap.SimpleEntry<>(
                Component.translatable("spell_atlas.artifice.stat.table_tier"),
                String.valueOf(ArtificersAlmanacClientApi.count("table_tier"))));
        return rows;
    }
}
