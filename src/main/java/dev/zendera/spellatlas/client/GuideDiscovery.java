/*
 * Renders the guide's discovery pages on the client: a list of advised next steps, a grid of
 * spells with a known count, the rumour log, the Hunter's List summary and a per-school page. Each
 * drawing method takes a starting y, draws downward with inherited helpers such as paragraph,
 * heading and spell, and returns the y below what it drew, so callers can stack sections.
 * Clickable regions are added to the shared clicks list as they are drawn, and their actions go
 * through nav to pages, spells or schools. Data is read from ClientAtlas and the registries at
 * draw time, except the advisor steps, which are cached and rebuilt at most every 500 ms.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.Challenges;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.Perks;
import dev.zendera.spellatlas.Rumours;
import dev.zendera.spellatlas.SchoolRelations;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Discovery and learning views: the Next Step advisor, spell lists, rumours, the Hunter's List and the school page. */
abstract class GuideDiscovery extends GuideMastery {
    GuideDiscovery(GuidePanel.Nav nav, ItemIcons icons) { super(nav, icons); }

    /* ---------- Next Step advisor ---------- */

    private record Step(ItemStack item, AbstractSpell spell, Component text, Runnable action) {}
    /**
     * Advisor list from the last steps call; it is null until next first runs, which forces an
     * immediate build.
     */
    private List<Step> cachedSteps;
    /**
     * Util.getMillis time of the last rebuild, compared against the current time in next.
     */
    private long stepsAt;

    /** What the mod would tell the player to do next. Rebuilt at most every half second. */
    private List<Step> steps(Player player) {
        // Steps are appended in priority order, so list order is display order; checks 1 to 8 each
        // add at most one step, check 9 up to two, and the final pointer is always added.
        List<Step> s = new ArrayList<>();

        // 1. No spellbook, or a book with no spells inscribed.
        ItemStack book = SpellCard.equippedBook(player);
        // An empty stack means no spellbook is equipped; the else branch fires only for a spell
        // container with zero active spells, so a book that is not a container adds nothing.
        if (book.isEmpty()) {
            s.add(new Step(ItemIcons.stack("irons_spellbooks:wimpy_spell_book"), null,
                    Component.translatable("spell_atlas.next.book"),
                    () -> nav.openPage("spell_atlas:spellbooks")));
        } else if (ISpellContainer.isSpellContainer(book)
                && ISpellContainer.get(book).getActiveSpellCount() == 0) {
            s.add(new Step(ItemIcons.stack("irons_spellbooks:inscription_table"), null,
                    Component.translatable("spell_atlas.next.inscribe"),
                    () -> nav.openPage("spell_atlas:inscription")));
        }

        // 2. Nothing discovered yet.
        if (ClientAtlas.discoveredCount() == 0) {
            // The rifts wording is chosen only when rifts are both enabled and gated.
            s.add(new Step(ItemIcons.stack("irons_spellbooks:scroll"), null,
                    Component.translatable(ClientAtlas.rifts().enabled() && ClientAtlas.rifts().gate()
                            ? "spell_atlas.next.first_cast_rifts" : "spell_atlas.next.first_cast"),
                    () -> nav.openPage("spell_atlas:scrolls")));
        }

        // 3. The Daily Spell.
        String id = ClientAtlas.dailySpell();
        // An empty id means no Daily Spell is set; an id that resolves to null or to the
        // registry's none spell is skipped too.
        if (!id.isEmpty()) {
            AbstractSpell daily = SpellRegistry.getSpell(id);
            if (daily != null && daily != SpellRegistry.none()) {
                // An unknown daily spell stays hidden: the text names only its school, and the
                // click opens the school instead of the spell.
                boolean known = ClientAtlas.knows(id);
                Component name = known ? daily.getDisplayName(player)
                        : Component.translatable("spell_atlas.next.daily_unknown", Names.school(daily.getSchoolType()));
                s.add(new Step(ItemStack.EMPTY, daily,
                        Component.translatable("spell_atlas.next.daily", name, ClientAtlas.dailyMultiplier()),
                        () -> { if (known) nav.openSpell(daily); else nav.openSchool(daily.getSchoolType()); }));
            }
        }

        // 4. The spell with the fewest casts left to its next mastery rank.
        AbstractSpell closest = null;
        // best starts at MAX_VALUE so the first candidate always wins; the strict < keeps the
        // earlier spell in AtlasSpells.all order on ties.
        int best = Integer.MAX_VALUE;
        for (AbstractSpell spell : AtlasSpells.all()) {
            int casts = ClientAtlas.casts(spell.getSpellId());
            int next = Mastery.next(casts, ClientAtlas.thresholds());
            // Spells with no casts are skipped and only a positive next counts; e.g. 7 casts with
            // a next threshold of 10 gives a gap of 3.
            if (casts > 0 && next > 0 && next - casts < best) { best = next - casts; closest = spell; }
        }
        if (closest != null) {
            AbstractSpell spell = closest;
            // rank + 1 is the rank being worked toward, shown as a roman numeral, and best is the
            // cast gap found in the loop.
            int rank = Mastery.rank(ClientAtlas.casts(spell.getSpellId()), ClientAtlas.thresholds()) + 1;
            s.add(new Step(ItemStack.EMPTY, spell,
                    Component.translatable("spell_atlas.next.mastery", spell.getDisplayName(player), best,
                            Mastery.roman(rank)),
                    () -> nav.openSpell(spell)));
        }

        // 5. A mastery rank that is reached but has no perk picked yet.
        if (ClientAtlas.rules().perks()) {
            // The label lets the first unpicked rank end both loops, so at most one perk step is
            // added, for the first spell in order with any reached rank lacking a pick.
            outer:
            for (AbstractSpell spell : AtlasSpells.all()) {
                int rank = Mastery.rank(ClientAtlas.casts(spell.getSpellId()), ClientAtlas.thresholds());
                // Ranks run from 1 to the current rank, so a spell at rank 0 is never checked.
                for (int r = 1; r <= rank; r++) {
                    if (!Perks.picked(ClientAtlas.perks(spell.getSpellId()), r)) {
                        s.add(new Step(ItemStack.EMPTY, spell,
                                Component.translatable("spell_atlas.next.perk", spell.getDisplayName(player), Mastery.roman(r)),
                                () -> nav.openSpell(spell)));
                        break outer;
                    }
                }
            }
        }

        // 6. The school the player channels best, while it still has unlearned spells.
        SchoolType favourite = null;
        // Starting just above 1.0 means a school qualifies only when its power exceeds 1.0001; the
        // highest power wins and an earlier school keeps ties.
        double power = 1.0001;
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            double p = school.getPowerFor(player);
            // missing is true while the school still has any spell the player does not know.
            boolean missing = AtlasSpells.forSchool(school).stream()
                    .anyMatch(sp -> !ClientAtlas.knows(sp.getSpellId()));
            if (p > power && missing) { power = p; favourite = school; }
        }
        if (favourite != null) {
            SchoolType school = favourite;
            long left = AtlasSpells.forSchool(school).stream()
                    .filter(sp -> !ClientAtlas.knows(sp.getSpellId())).count();
            // The icon is the school's first focus item or empty; power is shown as a rounded
            // percentage, e.g. 1.25 becomes 125.
            s.add(new Step(SpellSources.focus(school, 1).stream().findFirst().orElse(ItemStack.EMPTY), null,
                    Component.translatable("spell_atlas.next.school", Names.school(school),
                            Math.round(power * 100), left),
                    () -> nav.openPage(schoolPage(school))));
        }

        // 7. Max mana no higher than its base value.
        Holder<Attribute> maxMana = StatsPanel.attribute("max_mana");
        // A null attribute skips the step; otherwise it fires only when the current value is not
        // above the base, so nothing is raising max mana.
        AttributeInstance mana = maxMana == null ? null : player.getAttribute(maxMana);
        if (mana != null && mana.getValue() <= mana.getBaseValue()) {
            // A null gear result is handled like an empty one: the step then shows no item.
            List<ItemStack> gear = GearFinder.boosting(player, maxMana, 1);
            s.add(new Step(gear != null && !gear.isEmpty() ? gear.get(0) : ItemStack.EMPTY, null,
                    Component.translatable("spell_atlas.next.mana"),
                    () -> nav.openPage("spell_atlas:mana")));
        }

        // 8. Spell Power no higher than its base value.
        Holder<Attribute> spellPower = StatsPanel.attribute("spell_power");
        AttributeInstance sp = spellPower == null ? null : player.getAttribute(spellPower);
        if (sp != null && sp.getValue() <= sp.getBaseValue()) {
            s.add(new Step(ItemIcons.stack("irons_spellbooks:upgrade_orb"), null,
                    Component.translatable("spell_atlas.next.power"),
                    () -> nav.openPage("spell_atlas:upgrades")));
        }

        // 9. The first open daily challenge and the first open challenge.
        for (AtlasPayloads.ChallengeView c : ClientAtlas.dailyChallenges().challenges()) {
            if (!c.done()) {
                s.add(new Step(ItemIcons.stack("irons_spellbooks:divine_pearl"), null,
                        Component.translatable("spell_atlas.next.daily_challenge",
                                Challenges.describe(c.kind(), c.school(), c.target()), c.progress(), c.target()),
                        () -> nav.openPage("daily")));
                break;
            }
        }
        for (AtlasPayloads.ChallengeView c : ClientAtlas.challenges().challenges()) {
            if (!c.done()) {
                s.add(new Step(ItemIcons.stack("irons_spellbooks:wayward_compass"), null,
                        Component.translatable("spell_atlas.next.challenge",
                                Challenges.describe(c.kind(), c.school(), c.target()), c.progress(), c.target()),
                        () -> nav.openPage("challenges")));
                break;
            }
        }

        // 10. A general pointer, always available at the end of the list.
        s.add(new Step(ItemIcons.stack("irons_spellbooks:bone_vault"), null,
                Component.translatable("spell_atlas.next.explore"),
                () -> nav.openPage("spell_atlas:sources")));
        return s;
    }

    int next(GuiGraphics g, Font font, Player player, int x, int y, int w, int mouseX, int mouseY) {
        y = paragraph(g, font, Component.translatable("spell_atlas.next.intro"), x, y, w, BookTheme.dim());
        long now = Util.getMillis();
        // The cached list is reused across frames and rebuilt when absent or older than 500 ms, so
        // advice can lag state by up to half a second.
        if (cachedSteps == null || now - stepsAt > 500) { cachedSteps = steps(player); stepsAt = now; }

        for (Step step : cachedSteps) {
            // Wrapping at w - 30 leaves room for the 16 px icon at x + 4, with text starting at x
            // + 26.
            List<FormattedCharSequence> lines = font.split(step.text(), w - 30);
            // Height is 10 px per line plus 6, at least 22 so the 16 px icon fits; e.g. 3 lines
            // give 36.
            int boxH = Math.max(22, lines.size() * 10 + 6);
            // Hover also requires the mouse inside the scroll pane, so a box scrolled outside the
            // visible pane is not highlighted.
            boolean hover = inside(mouseX, mouseY, x, y, w, boxH) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            g.fill(x, y, x + w, y + boxH, hover ? BookTheme.hover() : BOX);
            g.renderOutline(x, y, w, boxH, hover ? BookTheme.gold() : BookTheme.line());
            if (step.spell() != null) spell(g, step.spell(), x + 4, y + (boxH - 16) / 2);
            else icons.draw(g, font, step.item(), x + 4, y + (boxH - 16) / 2);

            int ty = y + (boxH - lines.size() * 10) / 2 + 1;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 26, ty, BookTheme.text(), false);
                ty += 10;
            }
            // The whole box is clickable and runs the step's captured action.
            clicks.add(new GuideBase.Click(x, y, w, boxH, step.action()));
            y += boxH + 4;
        }
        return y;
    }

    /** A wrapping grid of spell icons followed by how many of them are known. */
    int spellList(GuiGraphics g, Font font, List<String> ids, int x, int y, int w) {
        // Unresolved ids, the none spell and spells rejected by AtlasSpells.counts are dropped
        // before layout and counting.
        List<AbstractSpell> spells = ids.stream()
                .map(SpellRegistry::getSpell)
                .filter(s -> s != null && s != SpellRegistry.none() && AtlasSpells.counts(s))
                .toList();
        if (spells.isEmpty()) return y;
        // Icons sit on a 20 px grid with at least one per row, even when w is under 20.
        int perRow = Math.max(1, w / 20);
        for (int i = 0; i < spells.size(); i++) {
            AbstractSpell s = spells.get(i);
            int sx = x + 1 + (i % perRow) * 20;
            int sy = y + 1 + (i / perRow) * 20;
            spell(g, s, sx, sy);
            // Only known spells get a click target, so an unknown icon cannot open its spell page.
            if (ClientAtlas.knows(s.getSpellId()))
                clicks.add(new GuideBase.Click(sx, sy, 16, 16, () -> nav.openSpell(s)));
        }
        // Row count is the ceiling of size over perRow; e.g. 7 spells at 3 per row take 3 rows, 60
        // px, plus a 2 px gap.
        y += ((spells.size() - 1) / perRow + 1) * 20 + 2;
        long known = spells.stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
        return paragraph(g, font,
                Component.translatable("spell_atlas.build.known", known, spells.size()), x, y, w, BookTheme.dim());
    }

    /* ---------- Rumours ---------- */

    int rumours(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        y = paragraph(g, font, Component.translatable("spell_atlas.rumours.intro"), x, y, w, BookTheme.dim());
        List<String> rumours = ClientAtlas.rumours();
        if (rumours.isEmpty()) return paragraph(g, font, Component.translatable("spell_atlas.rumours.none"), x, y, w, BookTheme.dim());
        // Iterates backwards so the last rumour in the list is drawn first.
        for (int i = rumours.size() - 1; i >= 0; i--) {
            String r = rumours.get(i);
            AbstractSpell spell = SpellRegistry.getSpell(Rumours.spellOf(r));
            // A rumour counts as found once its spell is known; a spell id that does not resolve
            // leaves it unfound.
            boolean found = spell != null && ClientAtlas.knows(spell.getSpellId());
            List<FormattedCharSequence> lines = font.split(Rumours.text(r), w - 30);
            int boxH = Math.max(22, lines.size() * 10 + 6);
            g.fill(x, y, x + w, y + boxH, found ? 0x40305020 : BOX);
            g.renderOutline(x, y, w, boxH, found ? BookTheme.gold() : BookTheme.line());
            // The icon is drawn only for a resolved spell other than none, and the box becomes
            // clickable only when that spell is also found.
            if (spell != null && spell != SpellRegistry.none()) {
                spell(g, spell, x + 4, y + (boxH - 16) / 2);
                if (found) { AbstractSpell s = spell; clicks.add(new GuideBase.Click(x, y, w, boxH, () -> nav.openSpell(s))); }
            }
            int ty = y + (boxH - lines.size() * 10) / 2 + 1;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 26, ty, found ? BookTheme.gold() : BookTheme.text(), false);
                ty += 10;
            }
            if (found) {
                String done = Component.translatable("spell_atlas.rumours.found").getString();
                // The found marker is right-aligned 4 px inside the box's right edge, on the top
                // line.
                g.drawString(font, done, x + w - 4 - font.width(done), y + 2, BookTheme.gold(), false);
            }
            y += boxH + 4;
        }
        return y;
    }

    /* ---------- Hunter's List ---------- */

    int hunterList(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        // With the hunter rule off, only a notice is drawn and the rest is skipped.
        if (!rules.hunter()) return paragraph(g, font, Component.translatable("spell_atlas.hunter.off"), x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.hunter.intro", Perks.pct(rules.hunterBonus())), x, y, w, BookTheme.text());
        int[] p = StatsPanel.hunterProgress();
        y = heading(g, font, Component.translatable("spell_atlas.hunter.title"), x, y, w);
        // The summary shows both progress values and turns gold when the second is positive.
        y = paragraph(g, font, Component.translatable("spell_atlas.hunter.summary", p[0], p[1]), x, y, w, p[1] > 0 ? BookTheme.gold() : BookTheme.dim());
        return y;
    }

    /* ---------- School page ---------- */

    int school(GuiGraphics g, Font font, Player player, SchoolType school, int x, int y, int w, int mouseX, int mouseY) {
        List<AbstractSpell> spells = AtlasSpells.forSchool(school);
        long known = spells.stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
        // Header row: the mod name from the school id's namespace on the left and the discovered
        // count right-aligned.
        g.drawString(font, Component.literal(Names.mod(school.getId().getNamespace()))
                .withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC), x, y, BookTheme.text(), false);
        String count = Component.translatable("spell_atlas.school.discovered", known, spells.size()).getString();
        g.drawString(font, count, x + w - font.width(count), y, BookTheme.dim(), false);
        y += 13;

        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (rules.knowledge() && rules.knowledgeSchoolPower() > 0) {
            // done needs a non-empty school, so a school with no spells still shows the to-do
            // text.
            boolean done = known == spells.size() && !spells.isEmpty();
            y = paragraph(g, font, Component.translatable(
                    done ? "spell_atlas.knowledge.school_done" : "spell_atlas.knowledge.school_todo",
                    Perks.pct(rules.knowledgeSchoolPower()), Names.school(school)),
                    x, y, w, done ? BookTheme.gold() : BookTheme.dim());
        }

        // School relations: the opposite schools and the same-school modifier.
        AtlasPayloads.Relations relations = ClientAtlas.relations();
        if (relations.enabled()) {
            // Opposite school names are deduplicated by display text; ids that fail to parse or
            // are not registered schools are skipped.
            List<String> strong = SchoolRelations.strongAgainst(relations.relations(), school.getId().toString());
            List<String> names = new ArrayList<>();
            for (String id : strong) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                SchoolType other = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
                if (other != null && !names.contains(Names.school(other).getString())) names.add(Names.school(other).getString());
            }
            if (!names.isEmpty()) {
                // The bonus uses the first relation's multiplier minus 1, e.g. a multiplier of 1.5
                // passes 0.5 to Perks.pct.
                y = paragraph(g, font, Component.translatable("spell_atlas.relations.opposite",
                        String.join(", ", names), Perks.pct(relations.relations().get(0).multiplier() - 1.0)),
                        x, y, w, BookTheme.green());
            }
            // The same-school line passes 1.0 minus sameSchool, e.g. 0.8 gives 0.2.
            y = paragraph(g, font, Component.translatable("spell_atlas.relations.same",
                    Perks.pct(1.0 - relations.sameSchool())), x, y, w, BookTheme.dim());
        }

        // Optional school description, shown only if a translation exists.
        String desc = "spell_atlas.school_desc." + school.getId().getNamespace() + "." + school.getId().getPath();
        if (I18n.exists(desc)) y = paragraph(g, font, Component.translatable(desc), x, y, w, BookTheme.text());

        y = heading(g, font, Component.translatable("spell_atlas.school.focus"), x, y, w);
        List<ItemStack> focus = SpellSources.focus(school, 18);
        int used = icons.row(g, font, focus, x, y, w);
        // icons.row returns the height it used; 0 means nothing was drawn, so no gap is added and
        // a fallback line is written instead.
        y += used == 0 ? 0 : used + 2;
        if (used == 0) y = paragraph(g, font, Component.translatable("spell_atlas.school.no_focus"), x, y, w, BookTheme.dim());

        y = heading(g, font, Component.translatable("spell_atlas.school.gear"), x, y, w);
        List<ItemStack> gear = GearFinder.boosting(player, StatsPanel.schoolAttribute(school, true), 18);
        // A null gear result selects the searching text, while an empty list selects the no-gear
        // text.
        used = gear == null ? 0 : icons.row(g, font, gear, x, y, w);
        y += used == 0 ? 0 : used + 2;
        if (used == 0) y = paragraph(g, font,
                Component.translatable(gear == null ? "spell_atlas.school.searching" : "spell_atlas.school.no_gear"),
                x, y, w, BookTheme.dim());

        // Craftable spells, lowest rarity first, as many as fit on one row.
        y = heading(g, font, Component.translatable("spell_atlas.school.start"), x, y, w);
        // Only craftable spells, ordered by rarity at their minimum level and then by id for a
        // stable order, cut to as many 20 px slots as fit in w.
        List<AbstractSpell> start = spells.stream()
                .filter(AbstractSpell::allowCrafting)
                .sorted(Comparator.<AbstractSpell>comparingInt(s -> AtlasSpells.rarity(s, s.getMinLevel()).getValue())
                        .thenComparing(AbstractSpell::getSpellId))
                .limit(Math.max(1, w / 20))
                .toList();
        if (start.isEmpty()) y = paragraph(g, font, Component.translatable("spell_atlas.school.no_start"), x, y, w, BookTheme.dim());
        else {
            for (int i = 0; i < start.size(); i++) {
                AbstractSpell s = start.get(i);
                spell(g, s, x + 1 + i * 20, y + 1);
                // As in spellList, only known starter spells get a click target.
                if (ClientAtlas.knows(s.getSpellId())) clicks.add(new GuideBase.Click(x + 1 + i * 20, y + 1, 16, 16, () -> nav.openSpell(s)));
            }
            // One row of 16 px icons plus padding takes 22 px.
            y += 22;
        }

        Component all = Component.translatable("spell_atlas.school.all_spells");
        int bw = font.width(all) + 10;
        // The button's hover uses the same pane check as the advisor boxes.
        boolean hover = inside(mouseX, mouseY, x, y, bw, 14) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
        g.fill(x, y, x + bw, y + 14, hover ? BookTheme.hover() : BOX);
        g.renderOutline(x, y, bw, 14, hover ? BookTheme.gold() : BookTheme.line());
        g.drawString(font, all, x + 5, y + 3, BookTheme.gold(), false);
        // Clicking the button hands the school to nav.openSchool.
        clicks.add(new GuideBase.Click(x, y, bw, 14, () -> nav.openSchool(school)));
        // Returns below the 14 px button with a 6 px gap.
        return y + 20;
    }
}
