/*
 * Draws a scrollable character sheet inside a clipped rectangle. It shows a card with the player's
 * name, chosen title, main affinity school, familiar tier, discovered spell count and shop points,
 * then spell power per school, casting and combat stats, worn keystone perks and the bonus sources
 * of the strongest school. render lays all of this out from top to bottom, shifted by the Smooth
 * scroller, and stores the total content height so the next frame can clamp the scroll. It returns
 * the tooltip lines for whichever row is under the mouse. click toggles the full school list using
 * the link rectangle that the last render stored, so render must run before click.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.Affinity;
import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ShopPerks;
import dev.zendera.spellatlas.Titles;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

final class SheetPanel {

    /**
     * Height of one row in pixels, and the base unit for all vertical steps, including scrolling.
     */
    private static final int LINE = 11;
    /**
     * Number of school rows shown before the show-all link appears.
     */
    private static final int TOP_SCHOOLS = 4;
    /**
     * ARGB fill drawn behind the character card.
     */
    private static final int BOX = 0x40000000;
    /**
     * Faint white overlay drawn over the hovered row.
     */
    private static final int HOVER = 0x22FFFFFF;
    /** Text colour per perk rarity, indexed 0..4. */
    private static final int[] RARITY = {0xFFB8B8B8, BookTheme.green(), 0xFF6FA8F0, 0xFFC080FF, BookTheme.gold()};

    /**
     * power and base are general spell power multiplied by the school's own power. power drives
     * the sorting, the percentage text and the bar length.
     */
    private record Row(StatsPanel.School school, double power, double base) {}

    private final List<StatsPanel.School> schools;
    private final int totalSpells;
    private final Smooth scroll = new Smooth();
    /**
     * Content height measured by the previous render, used to clamp the scroll at the start of the
     * next one.
     */
    private int contentH;
    private boolean showAll;
    /**
     * Hit box of the show-all link as drawn by the last render. A linkW of 0 means no link was
     * drawn, so click ignores the position.
     */
    private int linkX, linkY, linkW;
    /**
     * Tooltip set by stat for its own row, or null when that row is not hovered.
     */
    private List<Component> hovered;

    SheetPanel(List<StatsPanel.School> schools, int totalSpells) {
        this.schools = schools;
        this.totalSpells = totalSpells;
    }

    /**
     * Each wheel notch moves the scroll target by two rows, so scroll(-1) shifts it by 22 pixels.
     */
    void scroll(int lines) {
        scroll.target(scroll.target() + lines * LINE * 2);
    }

    boolean click(double mx, double my) {
        // Same bounds render uses to highlight the link: from one pixel above the text to LINE - 1
        // below it.
        if (linkW > 0 && mx >= linkX && mx < linkX + linkW && my >= linkY - 1 && my < linkY + LINE - 1) {
            showAll = !showAll;
            return true;
        }
        return false;
    }

    /** Equipped perks of rarity 3 or higher that the player actually wears. */
    static List<ShopPerks.Perk> keystones() {
        List<ShopPerks.Perk> out = new java.util.ArrayList<>();
        for (String id : ClientAtlas.shop().equipped()) {
            var perk = ShopPerks.get(id);
            // Perk ids that no longer resolve are skipped, as are perks that are equipped but not
            // worn.
            if (perk != null && perk.rarity() >= 3 && ClientAtlas.shopWears(id)) {
                out.add(perk);
            }
        }
        return out;
    }

    /** Total passive crit chance from the worn crit_1 and crit_2 perks. */
    static double critChance() {
        double chance = 0;
        // Chances add together. If the two balance values were 0.05 and 0.05 and both perks were
        // worn, the result would be 0.10.
        for (String id : new String[]{"crit_1", "crit_2"}) {
            if (ClientAtlas.shopWears(id)) {
                chance += Balance.d("shop." + id);
            }
        }
        return chance;
    }

    /** Familiar tier (0 to 4) from the main school's affinity share. */
    private static int tier(String main, double points) {
        // With no main school the share counts as 0, so the tier is 0.
        double frac = main.isEmpty() ? 0 : Affinity.fraction(points);
        double unlock = Balance.d("familiar.unlockShare");
        // Above the unlock share, the remaining range is split into four steps and capped at tier
        // 4. Example: unlock 0.5 and frac 0.8 give (0.3 / 0.5) * 4 = 2.4, truncated to 2, so tier
        // 3; frac 1.0 gives 4, capped to 3, so tier 4. The 1.0E-6 floor avoids dividing by zero
        // when the unlock share is 1.
        return frac < unlock ? 0 : 1 + Math.min(3, (int) ((frac - unlock) / Math.max(1.0E-6, 1 - unlock) * 4));
    }

    private int heading(GuiGraphics g, Font font, String key, int x, int y) {
        g.drawString(font, Component.translatable(key), x + 4, y, BookTheme.gold(), false);
        // Leaves one extra pixel below the heading.
        return y + LINE + 1;
    }

    private static int line(GuiGraphics g, Font font, String label, String value, int x, int y, int w, int colour) {
        // The label is cut so it stops 12 pixels short of the right-aligned value.
        g.drawString(font, font.plainSubstrByWidth(label, w - font.width(value) - 12), x + 4, y, BookTheme.dim(), false);
        g.drawString(font, value, x + w - 4 - font.width(value), y, colour, false);
        return y + LINE;
    }

    List<Component> render(GuiGraphics g, Font font, Player player, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Uses last frame's height. On the first frame contentH is 0, so the scroll is clamped
        // against a negative range until a height is measured.
        scroll.clamp(contentH - h + 4);
        int off = scroll.update();
        boolean in = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Outside the panel mx becomes -1 so the hover tests fail. The hover calls still receive
        // the raw mouseY.
        int mx = in ? mouseX : -1;
        List<Component> tip = null;
        // Cleared every frame so click does not react to a link that is not drawn this time.
        linkW = 0;
        g.enableScissor(x, y, x + w, y + h);
        // Screen y of the current row, moved up by the scroll offset.
        int cy = y + 3 - off;

        // Character card.
        g.drawString(font, Component.translatable("spell_atlas.sheet.title"), x + 4, cy, BookTheme.gold(), false);
        g.fill(x + 2, cy + LINE, x + w - 2, cy + LINE + 1, BookTheme.line());
        cy += LINE + 5;

        // The card box is 45 pixels tall; the cy += 50 below leaves a gap under it.
        g.fill(x + 2, cy - 1, x + w - 2, cy + 44, BOX);
        g.drawString(font, player.getName(), x + 6, cy + 2, BookTheme.text(), false);
        int nameEnd = x + 6 + font.width(player.getName());
        String chosen = ClientAtlas.titles().enabled() ? ClientAtlas.titles().chosen() : "";
        if (!chosen.isEmpty()) {
            g.drawString(font, "\u00b7", nameEnd + 5, cy + 2, BookTheme.dim(), false);
            g.drawString(font, Titles.name(chosen), nameEnd + 13, cy + 2, 0xFFD58BFF, false);
        }

        AtlasPayloads.AffinityState aff = ClientAtlas.affinity();
        // The first chosen affinity school is treated as the main school.
        String main = aff.chosen().isEmpty() ? "" : aff.chosen().get(0);
        Component mainName = Component.translatable("spell_atlas.sheet.none");
        double mainPts = 0;
        if (aff.enabled() && !main.isEmpty()) {
            var id = ResourceLocation.tryParse(main);
            var school = id == null ? null : io.redspace.ironsspellbooks.api.registry.SchoolRegistry.getSchool(id);
            // An id that cannot be parsed or is not registered falls back to the raw string.
            mainName = school == null ? Component.literal(main) : Names.school(school);
            mainPts = aff.points().getOrDefault(main, 0.0);
        }
        // The tier stays 0 unless both affinity and the familiar rule are on.
        int tier = aff.enabled() && ClientAtlas.rules().familiar() ? tier(main, mainPts) : 0;
        Component sub = Component.translatable("spell_atlas.sheet.main", mainName,
                StatsPanel.pct(Affinity.fraction(mainPts))).copy().append(" \u00b7 ")
                .append(Component.translatable(tier == 0 ? "spell_atlas.sheet.familiar_none" : "spell_atlas.sheet.familiar", tier));
        Component spells = Component.translatable("spell_atlas.sheet.spells",
                ClientAtlas.discoveredCount(), totalSpells);
        int spellsWidth = font.width(spells);
        // The width budget subtracts the spell-count text plus 24 pixels of slack.
        g.drawString(font, font.plainSubstrByWidth(sub.getString(), w - spellsWidth - 24), x + 6, cy + 15, BookTheme.dim(), false);
        g.drawString(font, spells, x + w - 6 - font.width(spells), cy + 2, BookTheme.dim(), false);
        if (ClientAtlas.rules().shop()) {
            Component tree = Component.translatable("spell_atlas.sheet.tree", ClientAtlas.tree().points());
            Component arcane = Component.translatable("spell_atlas.sheet.arcane", ClientAtlas.shop().points());
            g.drawString(font, tree, x + 6, cy + 28, 0xFF7FE0E0, false);
            g.drawString(font, arcane, x + w - 6 - font.width(arcane), cy + 28, 0xFFD58BFF, false);
        }
        cy += 50;

        // Two columns when wide enough: schools and keystones left, the rest right.
        boolean two = w >= 380;
        // Example: w = 400 gives colW = 194 and rx = x + 206, leaving a 12-pixel gap between the
        // columns.
        int colW = two ? (w - 12) / 2 : w;
        int lx = x, rx = two ? x + w - colW : x;
        int top = cy;

        int ly = heading(g, font, "spell_atlas.sheet.power", lx, cy);
        // Values appear to come back as [current, base], matching how mana[0] - mana[1] is used as
        // the bonus below.
        double[] general = StatsPanel.values(player, StatsPanel.attribute("spell_power"));
        List<Row> rows = new java.util.ArrayList<>();
        for (StatsPanel.School school : schools) {
            double[] s = StatsPanel.values(player, StatsPanel.schoolAttribute(school.type(), true));
            if (s == null) {
                // Without a school attribute, the school's own power is used for both current and
                // base.
                double p = school.type().getPowerFor(player);
                s = new double[]{p, p};
            }
            // A missing general spell-power attribute counts as a neutral multiplier of 1.
            double generalPower = general == null ? 1 : general[0];
            double generalBase = general == null ? 1 : general[1];
            rows.add(new Row(school, generalPower * s[0], generalBase * s[1]));
        }
        // Sorts strongest first, so index 0 is the school used for the bonus-sources section.
        rows.sort((a, b) -> Double.compare(b.power(), a.power()));
        // The strongest bonus fills its bar, with a floor of 0.5. Example: a top power of 1.2
        // gives best 0.5, so its bar fills 40 percent; a top power of 1.8 gives best 0.8, so it
        // fills the bar.
        double best = rows.isEmpty() ? 1 : Math.max(0.5, rows.get(0).power() - 1);
        int shown = showAll ? rows.size() : Math.min(TOP_SCHOOLS, rows.size());
        for (int i = 0; i < shown; i++) {
            Row r = rows.get(i);
            String value = signedPct(r.power() - 1);
            g.drawString(font, font.plainSubstrByWidth(r.school().name().getString(), colW - font.width(value) - 12),
                    lx + 4, ly, r.school().colour(), false);
            g.drawString(font, value, lx + colW - 4 - font.width(value), ly,
                    r.power() > 1.0001 ? BookTheme.green() : BookTheme.text(), false);
            g.fill(lx + 4, ly + 10, lx + colW - 4, ly + 13, BookTheme.inset());
            // The clamp keeps bars empty for powers at or below 1 and stops them overflowing the
            // column.
            g.fill(lx + 4, ly + 10, lx + 4 + (int) ((colW - 8) * Mth.clamp((r.power() - 1) / best, 0, 1)),
                    ly + 13, r.school().colour());
            if (StatsPanel.hover(mx, mouseY, lx, ly, colW)) {
                g.fill(lx, ly - 1, lx + colW, ly + 14, HOVER);
                List<Component> tt = new java.util.ArrayList<>();
                // The mask drops the alpha byte, leaving an RGB value for withColor.
                tt.add(r.school().name().copy().withColor(r.school().colour() & 0xFFFFFF));
                var sp = StatsPanel.schoolAttribute(r.school().type(), true);
                if (sp != null) {
                    BonusSources.appendMergedLines(tt, player, sp, true);
                }
                tip = tt;
            }
            ly += LINE + 4;
        }
        // The link appears only when some schools would be hidden.
        if (rows.size() > TOP_SCHOOLS) {
            Component link = Component.translatable(showAll ? "spell_atlas.sheet.less" : "spell_atlas.sheet.all", rows.size());
            linkW = font.width(link);
            linkX = lx + 4;
            linkY = ly;
            boolean over = mx >= linkX && mx < linkX + linkW && mouseY >= linkY - 1 && mouseY < linkY + LINE - 1;
            g.drawString(font, link, linkX, linkY, over ? BookTheme.gold() : BookTheme.dim(), false);
            ly += LINE;
        }

        // Right column (second column, or continuing the same flow when narrow).
        int ry = two ? top : ly + 5;
        ry = heading(g, font, "spell_atlas.sheet.casting", rx, ry);
        var maxMana = StatsPanel.attribute("max_mana");
        double[] mana = StatsPanel.values(player, maxMana);
        if (mana != null) {
            ry = stat(g, font, Component.translatable("spell_atlas.sheet.max_mana").getString(),
                    String.valueOf(Math.round(mana[0])), Math.round(mana[0] - mana[1]), "", player, maxMana, false, rx,
                    ry, colW, mx, mouseY);
            // stat leaves hovered null unless its own row is hovered, so an earlier tooltip is
            // kept.
            tip = hovered != null ? hovered : tip;
        }
        for (String id : new String[]{"mana_regen", "cooldown_reduction", "cast_time_reduction", "spell_resist"}) {
            var att = StatsPanel.attribute(id);
            var vals = StatsPanel.values(player, att);
            if (vals != null) {
                ry = stat(g, font, Component.translatable("spell_atlas.quick." + id).getString(),
                        signedPct(vals[0] - 1), 0, "", player, att, true, rx, ry, colW, mx, mouseY);
                tip = hovered != null ? hovered : tip;
            }
        }
        ry += 5;
        ry = heading(g, font, "spell_atlas.sheet.combat", rx, ry);
        double crit = critChance();
        ry = line(g, font, Component.translatable("spell_atlas.sheet.crit").getString(),
                StatsPanel.pct(crit), rx, ry, colW, crit > 0 ? BookTheme.green() : BookTheme.text());
        // line has already moved ry past the crit row, so the hover test and highlight use ry -
        // LINE.
        if (crit > 0 && StatsPanel.hover(mx, mouseY, rx, ry - LINE, colW)) {
            g.fill(rx, ry - LINE - 1, rx + colW, ry - 1, HOVER);
            List<Component> tt = new java.util.ArrayList<>();
            tt.add(Component.translatable("spell_atlas.sheet.crit").withStyle(net.minecraft.ChatFormatting.GOLD));
            for (String id : new String[]{"crit_1", "crit_2"}) {
                if (ClientAtlas.shopWears(id)) {
                    tt.add(Component.literal("+" + StatsPanel.pct(Balance.d("shop." + id)) + "  ")
                            .withStyle(net.minecraft.ChatFormatting.GREEN)
                            .append(Component.translatable("spell_atlas.shop.perk." + id)
                                    .withStyle(net.minecraft.ChatFormatting.GRAY)));
                }
            }
            tip = tt;
        }
        ry = line(g, font, Component.translatable("spell_atlas.sheet.crit_damage").getString(),
                crit > 0 ? "+" + StatsPanel.pct(Balance.d("shop.critDamage")) : "-", rx, ry, colW,
                crit > 0 ? BookTheme.green() : BookTheme.dim());
        var summonAttribute = StatsPanel.attribute("summon_damage");
        double[] summon = StatsPanel.values(player, summonAttribute);
        if (summon != null) {
            ry = stat(g, font, Component.translatable("spell_atlas.quick.summon_damage").getString(),
                    signedPct(summon[0] - 1), 0, "", player, summonAttribute, true, rx, ry, colW, mx, mouseY);
            tip = hovered != null ? hovered : tip;
        }
        // The next section starts below whichever column is taller.
        cy = Math.max(ly, ry) + 5;
        // Keystones.
        g.fill(x + 2, cy, x + w - 2, cy + 1, BookTheme.line());
        cy += 6;
        // top is reset so the sources column lines up with the keystones heading.
        top = cy;
        int ky = heading(g, font, "spell_atlas.sheet.keystones", lx, cy);
        List<ShopPerks.Perk> stones = keystones();
        if (stones.isEmpty()) {
            g.drawString(font, font.plainSubstrByWidth(
                    Component.translatable("spell_atlas.sheet.keystones_none").getString(), colW - 8),
                    lx + 4, ky, BookTheme.dim(), false);
            ky += LINE;
        }
        for (ShopPerks.Perk perk : stones) {
            // The rarity is clamped into the table's 0 to 4 range before indexing.
            int colour = RARITY[Math.min(RARITY.length - 1, Math.max(0, perk.rarity()))];
            Component name = Component.translatable("spell_atlas.shop.perk." + perk.id());
            Component rarity = Component.translatable("spell_atlas.sheet.rarity." + perk.rarity());
            g.drawString(font, font.plainSubstrByWidth(name.getString(), colW - font.width(rarity) - 16),
                    lx + 4, ky, colour, false);
            g.drawString(font, rarity, lx + colW - 4 - font.width(rarity), ky, BookTheme.dim(), false);
            if (StatsPanel.hover(mx, mouseY, lx, ky, colW)) {
                g.fill(lx, ky - 1, lx + colW, ky + LINE - 1, HOVER);
                List<Component> tt = new java.util.ArrayList<>(List.of(name.copy().withColor(colour & 0xFFFFFF),
                        ShopPerks.describe(perk.id()).withStyle(net.minecraft.ChatFormatting.GRAY)));
                // A drawback line is added only when the perk has one.
                if (ShopPerks.describeDrawback(perk.id()) != null) {
                    tt.add(ShopPerks.describeDrawback(perk.id()));
                }
                tip = tt;
            }
            ky += LINE;
        }
        // Bonus sources of the strongest school: beside the keystones, or below them when narrow.
        int sy = two ? top : ky + 5;
        if (!rows.isEmpty()) {
            Row first = rows.get(0);
            var sp = StatsPanel.schoolAttribute(first.school().type(), true);
            Component head = Component.translatable("spell_atlas.sheet.sources",
                    first.school().name().getString(), signedPct(first.power() - 1));
            g.drawString(font, font.plainSubstrByWidth(head.getString(), colW - 8), rx + 4, sy, BookTheme.gold(), false);
            sy += LINE + 1;
            // With no school attribute the list is empty and the none line is shown.
            List<BonusSources.Source> sources = sp == null ? List.of() : BonusSources.merge(BonusSources.of(player, sp));
            if (sources.isEmpty()) {
                g.drawString(font, Component.translatable("spell_atlas.bonus.none"), rx + 4, sy, BookTheme.dim(), false);
                sy += LINE;
            }
            for (BonusSources.Source src : sources) {
                String value = BonusSources.format(src.modifier(), true);
                // Non-negative modifiers are green and negative ones red.
                sy = line(g, font, src.name().getString(), value, rx, sy, colW,
                        src.modifier().amount() >= 0 ? BookTheme.green() : BookTheme.red());
            }
        }

        cy = Math.max(ky, sy) + 6;
        g.drawString(font, Component.translatable("spell_atlas.sheet.hint"), x + 4, cy, BookTheme.dim(), false);
        cy += LINE + 2;
        g.disableScissor();
        // Adding back the offset gives the unscrolled height, measured from the panel's top.
        contentH = cy + off - y;
        return tip;
    }

    private static String signedPct(double frac) {
        // Example: 0.253 gives +25% and -0.1 gives -10%. Zero gets a plus sign.
        return (frac >= 0 ? "+" : "") + Math.round(frac * 100) + "%";
    }

    /** Hoverable stat row; its tooltip lists the attribute's bonus sources. */
    private int stat(GuiGraphics g, Font font, String label, String value, long bonus, String unit,
                     Player player, Holder<Attribute> att, boolean percent, int x, int cy, int w, int mx, int my) {
        // The label is limited to the row width minus 70 pixels, which leaves room for the value
        // and its bonus.
        g.drawString(font, font.plainSubstrByWidth(label, w - 70), x + 4, cy, BookTheme.dim(), false);
        StatsPanel.valueWithBonus(g, font, x + w - 4, cy, value, bonus, unit, BookTheme.text());
        // Reset on every call so a stale tooltip from another row is never returned.
        hovered = null;
        if (StatsPanel.hover(mx, my, x, cy, w)) {
            g.fill(x, cy - 1, x + w, cy + LINE - 1, HOVER);
            List<Component> tt = new java.util.ArrayList<>();
            tt.add(Component.translatable(att.value().getDescriptionId()).withStyle(net.minecraft.ChatFormatting.GOLD));
            BonusSources.appendMergedLines(tt, player, att, percent);
            hovered = tt;
        }
        return cy + LINE;
    }
}
