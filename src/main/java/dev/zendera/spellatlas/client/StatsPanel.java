/*
 * Paints the spell-stats column of the atlas screen. Each render method returns the tooltip lines
 * for the hovered row, or null, so the caller can draw the tooltip after everything else. Static
 * helpers read Iron's Spellbooks attributes by path as {effective, base} pairs and show the
 * difference as a signed bonus. The instance render moves down with a running y through an
 * optional difficulty block, the mana bar, the general attributes, a per-school power and
 * resistance table, the combat breakdown and any appended Section blocks. It records the content
 * height so the next frame can clamp the scroll, and renderCombat passes its end y back through a
 * field.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Hunter;
import dev.zendera.spellatlas.HunterEvents;
import dev.zendera.spellatlas.SchoolAttributes;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/** The stats column: player aggregates, every school, the combat breakdown, and hover
 *  tooltips carrying the numbers behind each value. */
public final class StatsPanel {
    /**
     * Row height in pixels. It sets the row stride, the hover band and the scroll step.
     */
    private static final int LINE = 11;
    /**
     * Opaque ARGB colour used for the mana label and the bar fill.
     */
    private static final int MANA = 0xFF4A7BD6;
    /** Translucent highlight for hovered rows. */
    private static final int HOVER = 0x22FFFFFF;

    /**
     * Attribute paths in the irons_spellbooks namespace, drawn in this order in the full list. It
     * holds casting_movespeed, which QUICK leaves out.
     */
    private static final String[] GENERAL = {
        "mana_regen", "spell_power", "cooldown_reduction", "cast_time_reduction",
        "spell_resist", "summon_damage", "casting_movespeed"
    };

    /**
     * Supplied by the caller. It sets the order of the school table and of the damage-by-school
     * bars.
     */
    private final List<School> schools;

    /** A school row: its type, display name and colour. */
    record School(SchoolType type, Component name, int colour) {}

    /** Smoothed scroll offset in pixels. */
    private final Smooth scroll = new Smooth();
    /**
     * Height of the last painted content in unscrolled pixels, measured from the panel top. It
     * stays zero until the first render and is read back when the next frame clamps the scroll.
     */
    private int contentH;

    StatsPanel(List<School> schools) {
        this.schools = schools;
    }

    /** One click scrolls two rows. */
    void scroll(int lines) {
        // Adds to the pending target, not the drawn offset, and render clamps it. For example,
        // lines = 1 adds 22 px and lines = -1 removes 22 px.
        scroll.target(scroll.target() + lines * LINE * 2);
    }

    /** Abbreviated figure for stat rows and bars: exact digits below 10k, "k"/"M" above. */
    static String shortNumber(double v) {
        // For example, 1_234_567 gives "1.2M". String.format uses the default locale, so the
        // decimal separator can be a comma.
        if (v >= 1_000_000) return String.format("%.1fM", v / 1_000_000);
        // 12_345 gives "12.3k". 9_999 falls through and stays exact as "9999".
        if (v >= 10_000) return String.format("%.1fk", v / 1_000);
        // Math.round rounds halves up. Negative values always take this branch.
        return String.valueOf(Math.round(v));
    }

    /**
     * Returns null when no attribute with that path is registered. values() then returns null,
     * which callers treat as "no row".
     */
    static Holder<Attribute> attribute(String path) {
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path))
            .orElse(null);
    }

    /**
     * Returns {getValue(), getBaseValue()}, or null when the holder is null or the player has no
     * instance of it. Callers read [0] - [1] as the bonus.
     */
    static double[] values(Player player, Holder<Attribute> attribute) {
        if (attribute == null) return null;
        AttributeInstance instance = player.getAttribute(attribute);
        return instance == null ? null : new double[] { instance.getValue(), instance.getBaseValue() };
    }

    /**
     * Either branch may give null. Every caller checks the holder itself or passes it to values(),
     * which accepts null.
     */
    static Holder<Attribute> schoolAttribute(SchoolType school, boolean power) {
        return power ? SchoolAttributes.power(school) : SchoolAttributes.resistance(school);
    }

    /**
     * Treats v as a fraction. For example, 1.15 gives "115%", 1.0 gives "100%" and 0.9 gives
     * "90%".
     */
    static String pct(double v) {
        return Math.round(v * 100) + "%";
    }

    /** Signed figure with its unit: "+5%" / "-3%". */
    private static String signed(long v, String unit) {
        // Zero gets no sign, and a negative number keeps its own minus. For example, 5 gives "+5%"
        // and -3 gives "-3%".
        return (v > 0 ? "+" : "") + v + unit;
    }

    /** Right-aligned "value +bonus" / "value -malus", so a drawback is as visible as a
     *  blessing. */
    static void valueWithBonus(GuiGraphics g, Font font, int right, int y,
            String value, long bonus, String unit, int textColour) {
        // Builds right to left. The bonus takes the far right, then there is a 3 px gap, then the
        // value. For example, with right = 200 and a bonus 18 px wide, the bonus starts at 182 and
        // the value ends at 179.
        int x = right;
        // With no bonus, the value sits flush against the right edge.
        if (bonus != 0) {
            String part = signed(bonus, unit);
            x -= font.width(part);
            g.drawString(font, part, x, y, bonus > 0 ? BookTheme.green() : BookTheme.red(), false);
            x -= 3;
        }
        g.drawString(font, value, x - font.width(value), y, textColour, false);
    }

    /** Hover applies to the row as one object, not just to its glyphs. */
    static boolean hover(int mouseX, int mouseY, int x, int y, int w) {
        // The band runs from y-1 to y+LINE-2, the same rows the HOVER fills cover, so the hit box
        // matches the highlight.
        return mouseX >= x && mouseX < x + w && mouseY >= y - 1 && mouseY < y + LINE - 1;
    }

    /** Everything that feeds a bonus, named: the stat's base followed by each addition
     *  with its origin. */
    static List<Component> attributeTooltip(Player player, Holder<Attribute> attribute, boolean percent) {
        // The attribute must be non-null because it is dereferenced for the title. The base line
        // is skipped when the player has no instance.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(attribute.value().getDescriptionId()).withStyle(ChatFormatting.GOLD));
        double[] v = values(player, attribute);
        if (v != null) {
            // The base is shown as a percent or as a rounded plain number, depending on the flag.
            lines.add(Component.translatable("spell_atlas.bonus.base",
                percent ? pct(v[1]) : String.valueOf(Math.round(v[1]))).withStyle(ChatFormatting.DARK_GRAY));
        }
        // BonusSources adds the per-source lines after the base.
        BonusSources.appendLines(lines, player, attribute, percent);
        return lines;
    }

    /** Returns the attribute tooltip when the bar is hovered — it owns the same rows the
     *  other stats do, so it has to offer the same explanation. */
    private static List<Component> renderMana(GuiGraphics g, Font font, Player player, int x, int cy, int w,
            int mouseX, int mouseY, boolean compact) {
        // If max_mana is missing, nothing is drawn and null is returned, so callers must still
        // advance their own y.
        Holder<Attribute> maxAttribute = attribute("max_mana");
        double[] max = values(player, maxAttribute);
        if (max == null) return null;
        int current = ClientMagicData.getPlayerMana();
        g.drawString(font, Component.translatable("spell_atlas.screen.mana"), x + 4, cy, MANA, false);
        // The bonus is the effective maximum minus the base. For example, a maximum of 3282 with a
        // base of 100 gives 3182.
        long bonus = Math.round(max[0] - max[1]);
        if (compact) {
            // "1001/3282": the maximum is shown as a number, not just as a shorter bar.
            String value = shortNumber(current) + "/" + shortNumber(max[0]);
            // In compact form only a positive bonus changes the colour, and no separate bonus
            // figure is drawn.
            g.drawString(font, value, x + w - 4 - font.width(value), cy,
                bonus > 0 ? BookTheme.green() : BookTheme.text(), false);
        } else {
            valueWithBonus(g, font, x + w - 4, cy, current + " / " + Math.round(max[0]), bonus, "", BookTheme.text());
        }
        // The track extends 1 px past the fill on each side, which gives the bar a border.
        int barW = w - 8;
        g.fill(x + 3, cy + 9, x + 5 + barW, cy + 14, BookTheme.inset());
        // The fill fraction is current/max clamped to 0..1, and the max(1.0) guard keeps a zero
        // maximum from dividing by zero. For example, 1001 of 3282 with barW = 92 gives a 28 px
        // fill.
        g.fill(x + 4, cy + 10, x + 4 + (int) (barW * Mth.clamp(current / Math.max(1.0, max[0]), 0, 1)), cy + 13, MANA);
        // The hit band covers both the label line and the bar below it.
        if (mouseX >= x && mouseX < x + w && mouseY >= cy - 1 && mouseY < cy + 14) {
            g.fill(x, cy - 1, x + w, cy + 15, HOVER);
            return attributeTooltip(player, maxAttribute, false);
        }
        return null;
    }

    /** The attributes shown in the compact quick view; the same ones appear in the full
     *  list further down. */
    private static final String[] QUICK = {
        "mana_regen", "spell_power", "cooldown_reduction", "cast_time_reduction",
        "spell_resist", "summon_damage",
    };

    /**
     * Draws a vertical list. A hovered stat row replaces the mana tooltip because it is assigned
     * later.
     */
    static List<Component> renderQuick(GuiGraphics g, Font font, Player player, int x, int y, int w,
            int mouseX, int mouseY) {
        int cy = y;
        g.drawString(font, Component.translatable("spell_atlas.quick.title"), x + 4, cy, BookTheme.gold(), false);
        // The heading takes LINE + 2, matching quickHeight.
        cy += 13;
        // Mana leads, then the secondaries.
        List<Component> tooltip = renderMana(g, font, player, x, cy, w, mouseX, mouseY, true);
        // 18 px for the mana label plus its bar.
        cy += 18;
        for (String path : QUICK) {
            Holder<Attribute> attribute = attribute(path);
            double[] v = values(player, attribute);
            // A missing attribute is skipped without advancing cy, so the rows close up, while
            // quickHeight still reserves its line.
            if (v == null) continue;
            Component name = Component.translatable("spell_atlas.quick." + path);
            g.drawString(font, name, x + 4, cy, BookTheme.text(), false);
            // The bonus is in percentage points. For example, 1.25 effective over a 1.0 base gives
            // 25, which is drawn green.
            long bonus = Math.round((v[0] - v[1]) * 100);
            String value = pct(v[0]);
            g.drawString(font, value, x + w - 4 - font.width(value), cy,
                bonus > 0 ? BookTheme.green() : bonus < 0 ? BookTheme.red() : BookTheme.text(), false);
            if (hover(mouseX, mouseY, x, cy, w)) {
                g.fill(x, cy - 1, x + w, cy + LINE - 1, HOVER);
                tooltip = attributeTooltip(player, attribute, true);
            }
            cy += LINE;
        }
        return tooltip;
    }

    /**
     * This adds up the heading, the mana block and one LINE per QUICK entry: 11 + 2 + 18 + 6 × 11
     * = 97.
     */
    static int quickHeight() {
        return LINE + 2 + 18 + QUICK.length * LINE;
    }

    /** Rows the quick stats take in the two-column strip. */
    static final int STRIP_ROWS = (QUICK.length + 1) / 2;
    /**
     * Cells per row in the school grid.
     */
    static final int SCHOOL_COLS = 4;
    /**
     * Row stride of the school grid, one pixel taller than LINE to leave room for the icon.
     */
    static final int SCHOOL_ROW = 12;

    /** Mana on one line with a bar filling the room between label and value, then, when
     *  {@code stats} is set, the quick stats in two columns. Returns the tooltip of the
     *  hovered entry, if any. */
    static List<Component> renderStrip(GuiGraphics g, Font font, Player player, int x, int y, int w,
            int valueRight, boolean stats, int mouseX, int mouseY) {
        // valueRight is separate from w so the caller can line the mana value up with other
        // content.
        List<Component> tooltip = null;
        Holder<Attribute> maxAttribute = attribute("max_mana");
        double[] max = values(player, maxAttribute);
        if (max != null) {
            int current = ClientMagicData.getPlayerMana();
            String value = shortNumber(current) + " / " + shortNumber(max[0]);
            // The value is drawn in the "short / short" form.
            int vx = valueRight - font.width(value);
            Component label = Component.translatable("spell_atlas.screen.mana");
            g.drawString(font, label, x, y, MANA, false);
            // Green once the bonus rounds to at least one point, meaning more than 0.5 above base.
            g.drawString(font, value, vx, y, max[0] - max[1] > 0.5 ? BookTheme.green() : BookTheme.text(), false);
            // The bar fills the gap from 6 px after the label to 6 px before the value. It is left
            // out when that gap is 8 px or less.
            int bx = x + font.width(label) + 6;
            int bw = vx - 6 - bx;
            if (bw > 8) {
                g.fill(bx, y + 2, bx + bw, y + 7, BookTheme.inset());
                g.fill(bx + 1, y + 3, bx + 1 + (int) ((bw - 2) * Mth.clamp(current / Math.max(1.0, max[0]), 0, 1)),
                    y + 6, MANA);
            }
            // The hit area runs from x to valueRight, and the highlight extends 2 px on both
            // sides.
            if (mouseX >= x && mouseX < valueRight && mouseY >= y - 1 && mouseY < y + 9) {
                g.fill(x - 2, y - 1, valueRight + 2, y + 9, HOVER);
                tooltip = attributeTooltip(player, maxAttribute, false);
            }
        }
        if (!stats) return tooltip;
        // Two columns with a 10 px gutter. For example, w = 200 gives colW = 95 and a second
        // column starting at x + 105.
        int colW = (w - 10) / 2;
        for (int i = 0; i < QUICK.length; i++) {
            Holder<Attribute> attribute = attribute(QUICK[i]);
            double[] v = values(player, attribute);
            // Even i goes to the left column and odd i to the right, at row i/2 below the mana
            // line. For example, i = 3 sits in the right column at y + 13 + 11.
            int cx = x + i % 2 * (colW + 10);
            int cy = y + LINE + 2 + i / 2 * LINE;
            // Positions are fixed before this check, so a missing attribute leaves a gap instead
            // of shifting later cells.
            if (v == null) continue;
            long bonus = Math.round((v[0] - v[1]) * 100);
            String value = pct(v[0]);
            // The name is trimmed to the space left after the value and a 4 px gap.
            String name = font.plainSubstrByWidth(Component.translatable("spell_atlas.quick." + QUICK[i]).getString(),
                colW - font.width(value) - 4);
            g.drawString(font, name, cx, cy, BookTheme.dim(), false);
            g.drawString(font, value, cx + colW - font.width(value), cy,
                bonus > 0 ? BookTheme.green() : bonus < 0 ? BookTheme.red() : BookTheme.text(), false);
            if (mouseX >= cx - 2 && mouseX < cx + colW + 2 && mouseY >= cy - 1 && mouseY < cy + LINE - 1) {
                g.fill(cx - 2, cy - 1, cx + colW + 2, cy + LINE - 1, HOVER);
                tooltip = attributeTooltip(player, attribute, true);
            }
        }
        return tooltip;
    }

    /** Schools that have a power attribute: Iron's own first, then the rest by id. */
    static List<SchoolType> panelSchools() {
        // Walks the whole school registry and keeps only schools with a power attribute.
        List<SchoolType> out = new ArrayList<>();
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            if (schoolAttribute(school, true) != null) out.add(school);
        }
        // false sorts before true, so schools in the irons_spellbooks namespace come first. Ties
        // are broken by the full id string.
        out.sort(Comparator.comparing((SchoolType s) -> !s.getId().getNamespace().equals("irons_spellbooks"))
            .thenComparing(s -> s.getId().toString()));
        return out;
    }

    static int schoolsHeight() {
        // Rows are ceil(n / SCHOOL_COLS). For example, 9 schools give 3 rows, so the height is 13
        // + 36 = 49.
        return LINE + 2 + (panelSchools().size() + SCHOOL_COLS - 1) / SCHOOL_COLS * SCHOOL_ROW;
    }

    /** Compact school grid: icon and effective power per cell, resistance in the tooltip. */
    static List<Component> renderSchools(GuiGraphics g, Font font, Player player, int x, int y, int w,
            int mouseX, int mouseY) {
        List<Component> tooltip = null;
        g.drawString(font, Component.translatable("spell_atlas.panel.schools"), x, y, BookTheme.gold(), false);
        String hint = Component.translatable("spell_atlas.panel.schools_hint").getString();
        g.drawString(font, hint, x + w - font.width(hint), y, BookTheme.dim(), false);
        // Integer division, so any leftover pixels on the right stay empty.
        int colW = w / SCHOOL_COLS;
        int cy0 = y + LINE + 2;
        // Rebuilt on every call, in the same order schoolsHeight counts.
        List<SchoolType> schools = panelSchools();
        for (int i = 0; i < schools.size(); i++) {
            SchoolType school = schools.get(i);
            // Fills the grid row-major, left to right and then down.
            int cx = x + i % SCHOOL_COLS * colW;
            int cy = cy0 + i / SCHOOL_COLS * SCHOOL_ROW;
            Holder<Attribute> power = schoolAttribute(school, true);
            double[] v = values(player, power);
            // School icon drawn at 10px.
            g.pose().pushPose();
            // Translates before scaling, so the cell position stays in screen pixels. 0.625 of a
            // 16 px item gives 10 px. The push and pop keep the scale from leaking into later
            // drawing.
            g.pose().translate(cx, cy - 1, 0.0F);
            g.pose().scale(0.625F, 0.625F, 1.0F);
            g.renderItem(AtlasScreen.schoolIcon(school), 0, 0);
            g.pose().popPose();
            // With no power value, only the icon is drawn, but the cell still reacts to hover.
            if (v != null) {
                long bonus = Math.round((v[0] - v[1]) * 100);
                String value = pct(v[0]);
                g.drawString(font, value, cx + colW - 3 - font.width(value), cy,
                    bonus > 0 ? BookTheme.green() : bonus < 0 ? BookTheme.red() : BookTheme.text(), false);
            }
            // The hit box is shifted 1 px left and 2 px up to match the highlight fill.
            if (mouseX >= cx - 1 && mouseX < cx + colW - 1 && mouseY >= cy - 2 && mouseY < cy + SCHOOL_ROW - 2) {
                g.fill(cx - 1, cy - 2, cx + colW - 1, cy + SCHOOL_ROW - 2, HOVER);
                List<Component> tip = new ArrayList<>();
                // The name takes its style from the school's own display name.
                tip.add(Names.school(school).copy().withStyle(school.getDisplayName().getStyle()));
                if (power != null) {
                    tip.addAll(attributeTooltip(player, power, true));
                }
                Holder<Attribute> resist = schoolAttribute(school, false);
                // Resistance appears only here in the tooltip, never in the grid.
                double[] r = resist == null ? null : values(player, resist);
                if (r != null) {
                    tip.add(Component.translatable("spell_atlas.panel.resistance", pct(r[0]))
                        .withStyle(ChatFormatting.GRAY));
                }
                tooltip = tip;
            }
        }
        return tooltip;
    }

    /** Returns the attribute detail to show for whatever row is hovered, if any. */
    List<Component> render(GuiGraphics g, Font font, Player player, int x, int y, int w, int h,
            int mouseX, int mouseY) {
        // The upper bound is the content beyond the viewport plus 4 px of padding. It uses the
        // height recorded on the previous frame.
        scroll.clamp(contentH - h + 4);
        // The drawn offset eases toward the target rather than jumping.
        int offset = scroll.update();
        List<Component> tooltip = null;
        // Rows scrolled outside the clip must not react to the mouse. Helpers below are given -1
        // as mouseX when the pointer is outside.
        boolean mouseIn = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int right = x + w - 4;
        // Clips the scrolled content to the panel. It is paired with disableScissor before the
        // return.
        g.enableScissor(x, y, x + w, y + h);
        // Content starts 3 px below the top and moves up by the scroll offset.
        int cy = y + 3 - offset;
        AtlasPayloads.PowerState powerState = ClientAtlas.power();
        if (powerState != null) {
            // Inset block, two lines: headline, then what it costs you.
            g.fill(x + 2, cy - 1, x + w - 2, cy + LINE * 2 - 1, 0x40000000);
            g.drawString(font, Component.translatable("spell_atlas.difficulty.power", powerState.power()),
                x + 4, cy + 1, 0xFFD58BFF, false);
            String tier = Component.translatable("spell_atlas.difficulty.tier", powerState.tier()).getString();
            g.drawString(font, tier, right - font.width(tier), cy + 1, BookTheme.gold(), false);
            // Truncated to the panel width.
            Component effect = Component.translatable("spell_atlas.difficulty.effect",
                Math.round(powerState.tier() / 10.0 * powerState.maxHealth() * 100),
                Math.round(powerState.tier() / 10.0 * powerState.maxDamage() * 100));
            // The effect figures are tier/10 of the health and damage scales, shown as percent.
            // For example, tier 3 with maxHealth 0.5 gives 15. The line is cut to w - 8 px.
            g.drawString(font, font.plainSubstrByWidth(effect.getString(), w - 8), x + 4, cy + LINE,
                BookTheme.dim(), false);
            // The hit area is the whole two-line inset block.
            if (mouseIn && mouseX >= x && mouseX < x + w && mouseY >= cy - 1 && mouseY < cy + LINE * 2 - 1) {
                tooltip = List.of(
                    Component.translatable("spell_atlas.difficulty.title").withStyle(ChatFormatting.GOLD),
                    Component.translatable("spell_atlas.difficulty.tip").withStyle(ChatFormatting.GRAY));
            }
            // Two lines plus a 4 px gap before the mana block.
            cy += LINE * 2 + 4;
        }

        // Full-form mana. A later hovered row still replaces its tooltip.
        List<Component> manaTip = renderMana(g, font, player, x, cy, w, mouseIn ? mouseX : -1, mouseY, false);
        if (manaTip != null) tooltip = manaTip;
        cy += 18;

        for (String path : GENERAL) {
            Holder<Attribute> attribute = attribute(path);
            double[] v = values(player, attribute);
            // A missing attribute keeps an empty line, so the rows below stay in place.
            if (v == null) {
                // Missing attributes still keep their line.
                cy += LINE;
                continue;
            }
            Component name = Component.translatable(attribute.value().getDescriptionId());
            // The name is clipped to w - 70, leaving room for the value and bonus lanes.
            g.drawString(font, font.plainSubstrByWidth(name.getString(), w - 70), x + 4, cy, BookTheme.text(), false);
            // The bonus sits in its own right-hand lane.
            valueWithBonus(g, font, right, cy, pct(v[0]),
                Math.round((v[0] - v[1]) * 100), "%", BookTheme.text());
            if (mouseIn && hover(mouseX, mouseY, x, cy, w)) {
                g.fill(x, cy - 1, x + w, cy + LINE - 1, HOVER);
                tooltip = attributeTooltip(player, attribute, true);
            }
            cy += LINE;
        }

        // Columns: name | Power | Resistance. Right-aligned so "+5%" and "-10%" share a
        // decimal column and the drawback is legible at a glance.
        cy += 4;
        // Resistance sits at the right edge and power sits 58 px to its left, giving each its own
        // right-aligned lane.
        int resistRight = right;
        int powerRight = right - 58;
        g.drawString(font, Component.translatable("spell_atlas.screen.schools"), x + 4, cy, BookTheme.gold(), false);
        Component powerHead = Component.translatable("spell_atlas.screen.power");
        Component resistHead = Component.translatable("spell_atlas.screen.resist");
        g.drawString(font, powerHead, powerRight - font.width(powerHead), cy, BookTheme.dim(), false);
        g.drawString(font, resistHead, resistRight - font.width(resistHead), cy, BookTheme.dim(), false);
        cy += LINE;
        // Per-school numbers include the general spell_power / spell_resist folded in.
        double[] gp = values(player, attribute("spell_power"));
        double[] gr = values(player, attribute("spell_resist"));
        // Pass 1: full effective power per school, so we can mark the player's strongest.
        record Row(double power, double base, double resist, double resistBase,
                double schoolPower, double schoolResist) {}
        // Stays 0 when there are no schools, and then no row is marked.
        double best = 0;
        List<Row> rows = new ArrayList<>();
        for (School entry : schools) {
            SchoolType school = entry.type();
            double[] p = values(player, schoolAttribute(school, true));
            double[] r = values(player, schoolAttribute(school, false));
            // Without a registered attribute, fall back to the school's own figure.
            if (p == null) {
                // The fallback value fills both slots, so that school shows a zero bonus.
                double value = school.getPowerFor(player);
                p = new double[] { value, value };
            }
            if (r == null) {
                double value = school.getResistanceFor(player);
                r = new double[] { value, value };
            }
            double gPower = gp == null ? 1.0 : gp[0];
            double gBase = gp == null ? 1.0 : gp[1];
            double gResist = gr == null ? 1.0 : gr[0];
            double gResistBase = gr == null ? 1.0 : gr[1];
            // Effective values are the general figure times the school figure, and bases are
            // multiplied the same way. For example, 1.2 general times 1.5 school gives 1.8, shown
            // as "180%". With both bases at 1.0 the bonus is +80. schoolPower and schoolResist
            // keep the raw school figure for the tooltip.
            Row row = new Row(gPower * p[0], gBase * p[1], gResist * r[0], gResistBase * r[1],
                p[0], r[0]);
            rows.add(row);
            best = Math.max(best, row.power());
        }
        // rows was filled in schools order, so index i pairs each entry with its row.
        for (int i = 0; i < schools.size(); i++) {
            School entry = schools.get(i);
            Row row = rows.get(i);
            double power = row.power();
            double resist = row.resist();
            // Every school tied at the maximum gets the mark. best must also exceed 100% by a
            // small tolerance, so an unboosted player has no star.
            boolean top = power >= best && best > 1.0001;
            int textColour = top ? BookTheme.gold() : BookTheme.text();
            // Name gets its own clipped lane; a long localized name would otherwise run
            // straight through the power column.
            String shown = font.plainSubstrByWidth(entry.name().getString(), powerRight - x - 50);
            g.drawString(font, shown, x + 4, cy, entry.colour(), false);
            // The star sits 3 px left of the name.
            if (top) g.drawString(font, "*", x + 1, cy, BookTheme.gold(), false);
            valueWithBonus(g, font, powerRight, cy, pct(power),
                Math.round((power - row.base()) * 100), "%", textColour);
            valueWithBonus(g, font, resistRight, cy, pct(resist),
                Math.round((resist - row.resistBase()) * 100), "%", BookTheme.text());
            if (mouseIn && hover(mouseX, mouseY, x, cy, w)) {
                g.fill(x, cy - 1, x + w, cy + LINE - 1, HOVER);
                List<Component> lines = new ArrayList<>();
                // The mask drops the alpha byte, leaving the plain RGB colour.
                lines.add(entry.name().copy().withColor(entry.colour() & 0xFFFFFF));
                // Three figures are shown: the total, the general multiplier and the school's own
                // value.
                lines.add(Component.translatable("spell_atlas.screen.tip.power",
                    pct(power), pct(gp == null ? 1.0 : gp[0]), pct(row.schoolPower())).withStyle(ChatFormatting.GRAY));
                lines.add(Component.translatable("spell_atlas.screen.tip.resist",
                    pct(resist), pct(gr == null ? 1.0 : gr[0]), pct(row.schoolResist())).withStyle(ChatFormatting.GRAY));
                lines.add(Component.translatable("spell_atlas.screen.tip.base",
                    pct(row.base()), pct(row.resistBase())).withStyle(ChatFormatting.DARK_GRAY));
                Holder<Attribute> powerAttribute = schoolAttribute(entry.type(), true);
                Holder<Attribute> resistAttribute = schoolAttribute(entry.type(), false);
                if (powerAttribute != null) {
                    lines.add(Component.translatable("spell_atlas.bonus.school_power").withStyle(ChatFormatting.GOLD));
                    BonusSources.appendLines(lines, player, powerAttribute, true);
                }
                if (resistAttribute != null) {
                    lines.add(Component.translatable("spell_atlas.bonus.school_resist").withStyle(ChatFormatting.GOLD));
                    BonusSources.appendLines(lines, player, resistAttribute, true);
                }
                tooltip = lines;
            }
            cy += LINE;
        }

        // The combat block begins 6 px below the school table.
        List<Component> combatTip = renderCombat(g, font, player, x, cy + 6, w,
            mouseIn ? mouseX : -1, mouseY);
        if (combatTip != null) tooltip = combatTip;
        // renderCombat returns the tooltip, so its end y comes from the field it sets, which must
        // be read after the call.
        cy = combatY;

        // Each section starts 6 px below the previous block and returns its own end y.
        for (Section section : SECTIONS) cy = section.render(g, font, x, cy + 6, w);
        g.disableScissor();
        // Removes the offset so the height is independent of scrolling. The next frame's clamp
        // reads it.
        contentH = cy + offset - y;
        return tooltip;
    }

    /** Blocks other mods can append below the combat breakdown. */
    public interface Section {
        /** Draw within {@code x..x+w}, starting at {@code y}. Return the next free y. */
        int render(GuiGraphics g, Font font, int x, int y, int w);
    }

    /**
     * The copy-on-write list lets registration happen while render iterates. Sections are drawn in
     * the order they were added, inside the panel clip.
     */
    public static final List<Section> SECTIONS = new CopyOnWriteArrayList<>();

    /** The standard look for a section's rows, so an appended block matches the built-in
     *  ones instead of inventing its own. */
    public static int rows(GuiGraphics g, Font font, Component heading,
            List<Map.Entry<Component, String>> rows, int x, int y, int w) {
        // Each key is clipped to w - 50 and each value is right-aligned in gold. The method
        // returns the y below the last row.
        g.drawString(font, heading, x + 4, y, BookTheme.gold(), false);
        y += LINE + 2;
        for (Map.Entry<Component, String> row : rows) {
            g.drawString(font, font.plainSubstrByWidth(row.getKey().getString(), w - 50),
                x + 4, y, BookTheme.text(), false);
            g.drawString(font, row.getValue(), x + w - 4 - font.width(row.getValue()), y, BookTheme.gold(), false);
            y += LINE;
        }
        return y;
    }

    /** Creatures hunted to their top title, and creatures hunted at all. Each one is
     *  counted against its own thresholds, boss or regular. */
    static int[] hunterProgress() {
        // Returns {top, hunted}. Creatures with a count of zero or less count toward neither.
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        int top = 0;
        int hunted = 0;
        for (Map.Entry<String, Integer> e : ClientAtlas.huntsSnapshot().entrySet()) {
            if (e.getValue() <= 0) continue;
            hunted++;
            // Bosses are measured against the boss ladder, and everything else against the regular
            // one.
            List<Integer> ladder = HunterEvents.isBoss(e.getKey())
                ? rules.hunterBossKills() : rules.hunterKills();
            // An empty ladder never counts as top. Reaching its size means the last title has been
            // reached.
            if (!ladder.isEmpty() && Hunter.tier(e.getValue(), ladder) >= ladder.size()) top++;
        }
        return new int[] { top, hunted };
    }

    // ---- Combat breakdown: what this magic actually does for you ----

    /** First y below the combat block, painted in the same pass (see render). */
    private int combatY;

    /** Painted directly below the stats; stores the next free y in combatY. */
    private List<Component> renderCombat(GuiGraphics g, Font font, Player player, int x, int cy, int w,
            int mouseX, int mouseY) {
        // Any return path sets combatY, which render reads afterwards.
        int right = x + w - 4;
        g.drawString(font, Component.translatable("spell_atlas.combat.title"), x + 4, cy, BookTheme.gold(), false);
        cy += LINE + 2;
        AtlasPayloads.CombatStats stats = ClientAtlas.combat();
        // Before any stats arrive, a single loading line is drawn and combatY moves past it.
        if (stats == null) {
            g.drawString(font, Component.translatable("spell_atlas.ranking.loading"),
                x + 4, cy, BookTheme.dim(), false);
            combatY = cy + LINE;
            return null;
        }

        // Totals are summed across all spell ids.
        double damage = stats.damage().values().stream().mapToDouble(Double::doubleValue).sum();
        int kills = stats.kills().values().stream().mapToInt(Integer::intValue).sum();
        double healing = stats.healing().values().stream().mapToDouble(Double::doubleValue).sum();
        // The hunter row only shows when the hunter rule is on.
        int[] hunter = hunterProgress();
        // hunterProgress runs on every call, but its row is shown only when the rule is on.
        String[][] totals = ClientAtlas.rules().hunter()
            ? new String[][] {
                {"spell_atlas.combat.damage", shortNumber(damage)},
                {"spell_atlas.combat.kills", String.valueOf(kills)},
                {"spell_atlas.combat.healing", shortNumber(healing)},
                {"spell_atlas.combat.hunter", hunter[0] + " / " + hunter[1]},
            }
            : new String[][] {
                {"spell_atlas.combat.damage", shortNumber(damage)},
                {"spell_atlas.combat.kills", String.valueOf(kills)},
                {"spell_atlas.combat.healing", shortNumber(healing)},
            };
        for (String[] total : totals) {
            g.drawString(font, Component.translatable(total[0]), x + 4, cy, BookTheme.text(), false);
            g.drawString(font, total[1], right - font.width(total[1]), cy, BookTheme.gold(), false);
            cy += LINE;
        }

        List<Component> tooltip = null;
        // Top five spells by damage: icon, damage, kills.
        List<Map.Entry<String, Double>> top = stats.damage().entrySet().stream()
            .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
            .limit(5).toList();
        // With no damage entries, the top-spells header is left out.
        if (!top.isEmpty()) {
            cy += 3;
            g.drawString(font, Component.translatable("spell_atlas.combat.top"), x + 4, cy, BookTheme.dim(), false);
            cy += LINE;
            for (Map.Entry<String, Double> e : top) {
                AbstractSpell spell = SpellRegistry.getSpell(e.getKey());
                // Unknown ids are skipped without advancing, so fewer than five rows can appear.
                if (spell == null || spell == SpellRegistry.none()) continue;
                // The 16×16 icon texture is drawn scaled to 10×10.
                g.blit(spell.getSpellIconResource(), x + 4, cy - 1, 10, 10, 0, 0, 16, 16, 16, 16);
                String value = shortNumber(e.getValue()) + "  "
                    + stats.kills().getOrDefault(e.getKey(), 0) + "\u2620";
                // The 26 px covers the icon and the gaps around the name.
                g.drawString(font, font.plainSubstrByWidth(spell.getDisplayName(player).getString(),
                    w - font.width(value) - 26), x + 17, cy, BookTheme.text(), false);
                g.drawString(font, value, right - font.width(value), cy, 0xFFE0A0A0, false);
                cy += LINE;
            }
        }

        // Bars by school: where the damage actually goes, relative to the biggest.
        Map<SchoolType, Double> bySchool = new LinkedHashMap<>();
        // Adds each spell's damage into its school's total.
        for (Map.Entry<String, Double> e : stats.damage().entrySet()) {
            AbstractSpell spell = SpellRegistry.getSpell(e.getKey());
            if (spell != null && spell != SpellRegistry.none()) {
                bySchool.merge(spell.getSchoolType(), e.getValue(), Double::sum);
            }
        }
        // 0 when nothing maps to a school, which skips the bars.
        double max = bySchool.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
        if (max > 0) {
            cy += 3;
            g.drawString(font, Component.translatable("spell_atlas.combat.by_school"), x + 4, cy, BookTheme.dim(), false);
            cy += LINE;
            // Iterates the panel's schools, so a school missing from that list gets no bar even if
            // it has damage.
            for (School school : schools) {
                double v = bySchool.getOrDefault(school.type(), 0.0);
                if (v <= 0) continue;
                String name = font.plainSubstrByWidth(school.name().getString(), 70);
                g.drawString(font, name, x + 4, cy, school.colour(), false);
                int barX = x + 78;
                // Bars are at least 4 px wide, and 34 px are left for the value.
                int barW = Math.max(4, right - barX - 34);
                g.fill(barX, cy + 2, barX + barW, cy + LINE - 5, BookTheme.inset());
                // The largest school fills its whole bar. For example, with max = 2000, v = 500
                // and barW = 80, the fill is 20 px.
                g.fill(barX, cy + 2, barX + (int) (barW * v / max), cy + LINE - 5, school.colour());
                String value = shortNumber(v);
                g.drawString(font, value, right - font.width(value), cy, BookTheme.text(), false);
                cy += LINE;
            }
        }
        // The next free y below the combat block, read by render after this call.
        combatY = cy;
        return tooltip;
    }

}
