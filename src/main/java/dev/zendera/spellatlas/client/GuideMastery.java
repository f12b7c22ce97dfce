/*
 * Draws the guide pages for mastery ranks and progress, knowledge, the loot magnet, reactions,
 * keybinds, addon spell counts and perks. Each page method draws downward from the given y inside
 * width w and returns the y where the next content may start, so callers can chain pages and
 * sections. All figures come from the client-side state in ClientAtlas, read fresh on every draw.
 * Clickable areas are added to the inherited clicks list, and lead either to nav.openSpell or to
 * MagnetSwitch.toggle. Hover highlights also require the mouse to be inside the pane rectangle.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Knowledge;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.Perks;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Guide pages for mastery, knowledge and the loot magnet, reactions, keybinds, addons and perks.
 */
abstract class GuideMastery extends GuideCrafting {

    /**
     * Only forwards to GuideCrafting; the nav used by the click handlers below and the item icon
     * helper are reached through the superclass.
     */
    GuideMastery(GuidePanel.Nav nav, ItemIcons icons) {
        super(nav, icons);
    }

    /*─── Mastery ladder ──────────────────────────────────────────────────────────────────────*/

    int thresholds(GuiGraphics g, Font font, int x, int y, int w) {
        // Index i of this list is the cast count for rank i + 1, so a list of [10, 50] gives the
        // rows "I … 10" and "II … 50".
        var thresholds = ClientAtlas.thresholds();
        // With no thresholds, only a dim notice is drawn, and the bonus and daily lines are
        // skipped as well.
        if (thresholds.isEmpty()) {
            return paragraph(g, font, Component.translatable("spell_atlas.guide.thresholds.none"), x, y, w, BookTheme.dim());
        }
        for (int i = 0; i < thresholds.size(); i++) {
            var rank = Component.translatable("spell_atlas.mastery.rank", Mastery.roman(i + 1));
            var casts = Component.translatable("spell_atlas.guide.thresholds.casts", thresholds.get(i)).getString();
            g.drawString(font, rank, x + 4, y, BookTheme.gold(), false);
            // Right-aligns the cast count by subtracting its pixel width from the right edge.
            g.drawString(font, casts, x + w - font.width(casts), y, BookTheme.text(), false);
            y += 11;
        }

        var rules = ClientAtlas.rules();
        // Three cases: with the mastery bonus off, the no-bonus text is chosen; with it on and
        // perks enabled, the perk text shows the mana and cooldown cuts as percentages; otherwise
        // the plain bonus text is used.
        var bonus = !ClientAtlas.masteryBonus()
                ? Component.translatable("spell_atlas.guide.thresholds.no_bonus")
                : rules.perks()
                ? Component.translatable("spell_atlas.guide.thresholds.perks",
                        Perks.pct(rules.perkManaCut()), Perks.pct(rules.perkCooldownCut()))
                : Component.translatable("spell_atlas.guide.thresholds.bonus");
        // Leaves 2 pixels of space between the last rank row and the explanation.
        y = paragraph(g, font, bonus, x, y + 2, w, BookTheme.dim());

        // The daily multiplier line appears only when a daily spell id is set.
        if (!ClientAtlas.dailySpell().isEmpty()) {
            y = paragraph(g, font, Component.translatable("spell_atlas.guide.thresholds.daily",
                    ClientAtlas.dailyMultiplier()), x, y, w, BookTheme.dim());
        }
        return y;
    }

    /**
     * Shows up to six spells with at least one cast, in order of most casts first. Each spell gets
     * a 24-pixel card with a 4-pixel gap, so y advances by 28 per card.
     */
    int masteryProgress(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        var thresholds = ClientAtlas.thresholds();
        var top = AtlasSpells.all().stream()
                .filter(s -> ClientAtlas.casts(s.getSpellId()) > 0)
                .sorted(Comparator.comparingInt((AbstractSpell s) -> ClientAtlas.casts(s.getSpellId())).reversed())
                .limit(6).toList();
        if (top.isEmpty()) {
            return paragraph(g, font, Component.translatable("spell_atlas.guide.mastery_progress.none"), x, y, w, BookTheme.dim());
        }
        // The player can be null, for example outside a world; names then fall back to the raw
        // spell id.
        var player = Minecraft.getInstance().player;
        for (var s : top) {
            int casts = ClientAtlas.casts(s.getSpellId());
            int rank = Mastery.rank(casts, thresholds);
            int next = Mastery.next(casts, thresholds);
            // A value of next below zero marks the top rank; prev is the threshold already passed,
            // and the bar measures progress between the two.
            int prev = Mastery.previous(casts, thresholds);

            // Requiring the pane rectangle as well keeps a card that lies outside the visible pane
            // from highlighting.
            boolean hover = inside(mouseX, mouseY, x, y, w, 24) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            g.fill(x, y, x + w, y + 24, hover ? BookTheme.hover() : BOX);
            g.renderOutline(x, y, w, 24, hover ? BookTheme.gold() : BookTheme.line());
            spell(g, s, x + 4, y + 4);

            // Rank 0 gives an empty string, so the name keeps the full width.
            String rankText = rank > 0 ? Component.translatable("spell_atlas.mastery.rank", Mastery.roman(rank)).getString() : "";
            // Rarity formatting can have no colour, which gives null. Otherwise the RGB value is
            // made opaque by OR-ing in an alpha of 0xFF.
            Integer colour = SpellCard.rarity(s).getChatFormatting().getColor();
            String name = player == null ? s.getSpellId() : s.getDisplayName(player).getString();
            g.drawString(font, font.plainSubstrByWidth(name, w - 34 - font.width(rankText)),
                    x + 24, y + 4, colour == null ? BookTheme.text() : 0xFF000000 | colour, false);
            g.drawString(font, rankText, x + w - 4 - font.width(rankText), y + 4, BookTheme.gold(), false);

            // At max rank, the label shows the total casts; otherwise it shows the casts against
            // the next threshold, as in "30 / 50".
            String count = next < 0
                    ? Component.translatable("spell_atlas.mastery.max", casts).getString()
                    : casts + " / " + next;
            // The bar fills the space between the icon column and the count text, but is never
            // narrower than 20 pixels.
            int barX = x + 24, barW = Math.max(20, w - 34 - font.width(count)), barY = y + 16;
            // Example: prev 10, next 50, casts 30 gives (30 − 10) / 40 = 0.5. Math.max(1, …)
            // prevents a division by zero when two thresholds are equal.
            float part = next < 0 ? 1f : Mth.clamp((float) (casts - prev) / Math.max(1, next - prev), 0f, 1f);
            g.fill(barX, barY, barX + barW, barY + 3, BookTheme.slot());
            // The key string is different for each spell, so every bar gets its own key.
            Bars.fill(g, "mastery:" + s.getSpellId(), barX, barY, barW, 3, part, BookTheme.gold());
            g.drawString(font, count, x + w - 4 - font.width(count), y + 14, BookTheme.dim(), false);

            // The whole card is clickable and opens that spell's page.
            clicks.add(new GuideBase.Click(x, y, w, 24, () -> nav.openSpell(s)));
            y += 28;
        }
        return y;
    }

    /*─── Knowledge ───────────────────────────────────────────────────────────────────────────*/

    int knowledge(GuiGraphics g, Font font, int x, int y, int w) {
        var rules = ClientAtlas.rules();
        // With knowledge disabled, only the off notice is shown.
        if (!rules.knowledge()) {
            return paragraph(g, font, Component.translatable("spell_atlas.knowledge.off"), x, y, w, BookTheme.dim());
        }

        var all = AtlasSpells.all();
        int discovered = (int) all.stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
        // Clamped to at least 1, because every is used as a divisor in the progress bar below.
        int every = Math.max(1, rules.knowledgeManaEvery());
        int steps = Knowledge.manaSteps(discovered, every);

        // The bonus mana shown is the number of completed steps times the configured amount per
        // step.
        g.drawString(font, Component.translatable("spell_atlas.knowledge.mana",
                steps * rules.knowledgeManaAmount()), x, y, BookTheme.gold(), false);
        // The next milestone is the discovery count at the end of the next step, (steps + 1) ×
        // every.
        String nextMana = Component.translatable("spell_atlas.knowledge.next_mana", discovered, (steps + 1) * every).getString();
        g.drawString(font, nextMana, x + w - font.width(nextMana), y, BookTheme.dim(), false);
        y += 11;
        // Example: every = 5 and discovered = 12 with steps 2 fills (12 − 10) / 5 = 40 % of the
        // width. Math.min stops the fill from running past the full width.
        int barW = w, filled = (int) (barW * Math.min(1.0, (double) (discovered - steps * every) / every));
        g.fill(x, y, x + barW, y + 3, BookTheme.slot());
        g.fill(x, y, x + filled, y + 3, 0xFF4FA3FF);
        y += 8;

        // Returns y unchanged when the magnet card is hidden, so no gap is left behind.
        y = magnetCard(g, font, x, y, w);

        y = heading(g, font, Component.translatable("spell_atlas.knowledge.schools",
                Perks.pct(rules.knowledgeSchoolPower())), x, y, w);
        // Goes through every registered school, but skips schools that have no atlas spells.
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            var spells = AtlasSpells.forSchool(school);
            if (spells.isEmpty()) continue;
            long known = spells.stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
            // A school counts as done only when every one of its spells is known; done rows turn
            // gold and show the done label in place of a count.
            boolean done = known == spells.size();
            g.drawString(font, font.plainSubstrByWidth(Names.school(school).getString(), w - 70),
                    x, y, done ? BookTheme.gold() : BookTheme.text(), false);
            String count = done ? Component.translatable("spell_atlas.knowledge.done").getString() : known + " / " + spells.size();
            g.drawString(font, count, x + w - font.width(count), y, done ? BookTheme.gold() : BookTheme.dim(), false);
            y += 11;
        }

        y = heading(g, font, Component.translatable("spell_atlas.knowledge.complete",
                Perks.pct(rules.knowledgeCompletePower())), x, y + 2, w);
        // The non-empty check keeps an empty spell list from being reported as complete.
        boolean all100 = discovered == all.size() && !all.isEmpty();
        return paragraph(g, font, Component.translatable(
                all100 ? "spell_atlas.knowledge.complete_done" : "spell_atlas.knowledge.complete_left",
                all.size() - discovered), x, y, w, all100 ? BookTheme.gold() : BookTheme.dim());
    }

    /**
     * The loot-magnet card on the knowledge page: icon, state, a status line and an on/off button.
     * Nothing is drawn unless {@link MagnetSwitch#shown()}.
     */
    int magnetCard(GuiGraphics g, Font font, int x, int y, int w) {
        if (!MagnetSwitch.shown()) return y;

        boolean unlocked = MagnetSwitch.unlocked();
        boolean on = MagnetSwitch.switchedOn();
        int h = 24;

        g.fill(x, y, x + w, y + h, BOX);
        // The outline is gold only when the magnet is both unlocked and switched on.
        g.renderOutline(x, y, w, h, unlocked && on ? BookTheme.gold() : BookTheme.line());

        // The push and pop keep the double scale from affecting later drawing. Translating before
        // scaling makes the icon's 0,0 land at x + 4, y + 3.
        g.pose().pushPose();
        g.pose().translate(x + 4, y + 3, 0);
        g.pose().scale(2f, 2f, 1);
        MagnetSwitch.drawIcon(g, 0, 0);
        g.pose().popPose();

        var title = Component.translatable("spell_atlas.magnet.title");
        g.drawString(font, title, x + 26, y + 3, BookTheme.head(), false);
        g.drawString(font, MagnetSwitch.state(), x + 26 + font.width(title) + 5, y + 3,
                BookTheme.tone(-1), false);

        // While locked, the line shows the unlock requirement next to the current discovery count.
        var line = unlocked
                ? Component.translatable(on ? "spell_atlas.magnet.line_on" : "spell_atlas.magnet.line_off")
                : Component.translatable("spell_atlas.magnet.line_locked",
                        ClientAtlas.rules().lootMagnetUnlock(), MagnetSwitch.discovered());

        var label = MagnetSwitch.action();
        // The button is 10 pixels wider than its label and sits 4 pixels in from the card's right
        // edge.
        int bw = font.width(label) + 10;
        int bx = x + w - bw - 4, by = y + 5;

        // The status line is cut short so it ends before the button.
        g.drawString(font, font.plainSubstrByWidth(line.getString(), bx - x - 30), x + 26, y + 13, BookTheme.dim(), false);
        // This method receives no mouse coordinates, so it uses the last stored mouse position.
        boolean inPane = inside(lastMouseX, lastMouseY, paneX, paneY, paneW, paneH);
        boolean hover = inside(lastMouseX, lastMouseY, bx, by, bw, 14) && inPane;
        // Uses a reddish tone while switched on and green while off.
        int colour = on ? BookTheme.tone(0xFFE06B5A) : BookTheme.green();
        g.fill(bx, by, bx + bw, by + 14, hover ? BookTheme.hover() : 0xFF1E1528);
        g.renderOutline(bx, by, bw, 14, colour);
        g.drawString(font, label, bx + 5, by + 3, colour, false);
        clicks.add(new GuideBase.Click(bx, by, bw, 14, MagnetSwitch::toggle));

        // Hovering anywhere on the card, not just the button, sets the page tooltip.
        if (inside(lastMouseX, lastMouseY, x, y, w, h) && inPane) pageTip = MagnetSwitch.tooltip();
        // The card is 24 pixels high, plus a 5-pixel gap below it.
        return y + h + 5;
    }

    /*─── Reactions ───────────────────────────────────────────────────────────────────────────*/

    int reactions(GuiGraphics g, Font font, int x, int y, int w) {
        var rules = ClientAtlas.rules();
        if (!rules.reactions()) {
            return paragraph(g, font, Component.translatable("spell_atlas.reactions.off"), x, y, w, BookTheme.dim());
        }
        // Copies the list so that the sort below does not reorder the list ClientAtlas returned.
        List<AtlasPayloads.ReactionView> list = new ArrayList<>(ClientAtlas.reactions());
        if (list.isEmpty()) {
            return paragraph(g, font, Component.translatable("spell_atlas.reactions.none"), x, y, w, BookTheme.dim());
        }

        y = paragraph(g, font, Component.translatable("spell_atlas.reactions.rules",
                rules.reactionWindow(), rules.reactionCooldown()), x, y, w, BookTheme.dim());

        long known = list.stream().filter(r -> ClientAtlas.knowsReaction(r.id())).count();
        g.drawString(font, Component.translatable("spell_atlas.reactions.count", known, list.size()),
                x, y, BookTheme.gold(), false);
        y += 13;

        // Known reactions come first, since false sorts before true, and then reactions are
        // ordered alphabetically by display name.
        list.sort(Comparator.comparing((AtlasPayloads.ReactionView r) -> !ClientAtlas.knowsReaction(r.id()))
                .thenComparing(r -> ReactionText.name(r).getString()));

        for (var r : list) {
            boolean k = ClientAtlas.knowsReaction(r.id());
            var lines = new ArrayList<FormattedCharSequence>();
            // Effect lines are built only for known reactions, so unknown ones show no details.
            if (k) {
                for (Component effect : ReactionText.effects(r, rules.reactionStrength())) {
                    lines.addAll(font.split(Component.literal("- ").append(effect), w - 30));
                }
            }
            // Each box is 26 pixels high plus 10 per effect line; for example, three lines give
            // 56.
            int boxH = 26 + lines.size() * 10;
            g.fill(x, y, x + w, y + boxH, BOX);
            // The reaction's own colour, made opaque, outlines known reactions.
            g.renderOutline(x, y, w, boxH, k ? 0xFF000000 | r.color() : BookTheme.line());

            if (k) {
                g.renderItem(ItemIcons.stack(r.icon()), x + 4, y + 4);
                g.drawString(font, ReactionText.name(r), x + 24, y + 4, BookTheme.text(), false);
            } else {
                // Unknown reactions get a "?" where the icon would go, and a generic name.
                g.drawString(font, "?", x + 10, y + 8, BookTheme.dim(), false);
                g.drawString(font, Component.translatable("spell_atlas.reaction.unknown"), x + 24, y + 4, BookTheme.dim(), false);
            }
            // The known flag is passed along, so ReactionText decides how much of the schools line
            // to show.
            g.drawString(font, font.plainSubstrByWidth(ReactionText.schools(r, k).getString(), w - 28),
                    x + 24, y + 14, BookTheme.dim(), false);

            int ly = y + 25;
            for (var line : lines) {
                g.drawString(font, line, x + 24, ly, BookTheme.text(), false);
                ly += 10;
            }
            // Leaves a 4-pixel gap between reaction boxes.
            y += boxH + 4;
        }
        return y;
    }

    /*─── Keybinds ────────────────────────────────────────────────────────────────────────────*/

    int keybinds(GuiGraphics g, Font font, int x, int y, int w) {
        // Starting from null makes the first matching key draw a heading.
        String category = null;
        for (KeyMapping key : Minecraft.getInstance().options.keyMappings) {
            // Only Iron's Spellbooks categories and this mod's own category are listed.
            if (!key.getCategory().startsWith("key.irons_spellbooks")
                    && !key.getCategory().equals("key.categories.spell_atlas")) continue;
            // A heading is drawn whenever the category changes from the previous listed key, so
            // keys from one category that are not next to each other in keyMappings get a repeated
            // heading.
            if (!key.getCategory().equals(category)) {
                category = key.getCategory();
                y = heading(g, font, Component.translatable(category), x, y, w);
            }
            var bound = key.isUnbound()
                    ? Component.translatable("spell_atlas.guide.keybinds.unbound")
                    : key.getTranslatedKeyMessage();
            int bw = font.width(bound);
            // The action name is cut to leave room for the right-aligned binding plus 8 pixels.
            g.drawString(font, font.plainSubstrByWidth(Component.translatable(key.getName()).getString(), w - bw - 8),
                    x, y, BookTheme.text(), false);
            g.drawString(font, bound, x + w - bw, y, key.isUnbound() ? BookTheme.dim() : BookTheme.gold(), false);
            y += 11;
        }
        return y + 3;
    }

    /*─── Addons ──────────────────────────────────────────────────────────────────────────────*/

    int addons(GuiGraphics g, Font font, int x, int y, int w) {
        // Groups spells by resource namespace; the LinkedHashMap keeps the order in which each
        // namespace first appears.
        var byMod = new LinkedHashMap<String, List<AbstractSpell>>();
        for (var s : AtlasSpells.all()) {
            byMod.computeIfAbsent(s.getSpellResource().getNamespace(), k -> new ArrayList<>()).add(s);
        }
        var entries = new ArrayList<>(byMod.entrySet());
        // Iron's Spellbooks comes first, then namespaces with more spells. Because List.sort is
        // stable, namespaces with equal counts keep their first-seen order.
        entries.sort(Comparator.comparing((Map.Entry<String, List<AbstractSpell>> e) -> !e.getKey().equals("irons_spellbooks"))
                .thenComparing(e -> -e.getValue().size()));

        for (var e : entries) {
            long known = e.getValue().stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
            String count = Component.translatable("spell_atlas.guide.addons.count", known, e.getValue().size()).getString();
            g.drawString(font, font.plainSubstrByWidth(Names.mod(e.getKey()), w - font.width(count) - 6), x, y, BookTheme.text(), false);
            g.drawString(font, count, x + w - font.width(count), y, BookTheme.dim(), false);
            y += 10;
            // Each school is named once, in the order it first appears among that namespace's
            // spells.
            var schools = e.getValue().stream().map(s -> Names.school(s.getSchoolType()).getString()).distinct().toList();
            // The school list is indented 6 pixels under the namespace row.
            y = paragraph(g, font, Component.literal(String.join(", ", schools)), x + 6, y, w - 6, BookTheme.dim());
        }
        return y;
    }

    /*─── Perks ───────────────────────────────────────────────────────────────────────────────*/

    private static final ResourceLocation[] PERK_ICONS = {
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "perk_power"),
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "perk_thrift"),
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "perk_haste"),
    };

    int perkList(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        var rules = ClientAtlas.rules();
        // The tree strip is drawn above the intro only when the shop is enabled.
        if (rules.shop()) y = treeStrip(g, font, x, y, w);
        y = paragraph(g, font, Component.translatable(rules.perks()
                ? "spell_atlas.perks.intro" : "spell_atlas.perks.off"), x, y, w, BookTheme.dim());

        var thresholds = ClientAtlas.thresholds();
        // Lists only spells that have reached at least rank 1, sorted by most casts first.
        var ranked = AtlasSpells.all().stream()
                .filter(s -> Mastery.rank(ClientAtlas.casts(s.getSpellId()), thresholds) > 0)
                .sorted(Comparator.comparingInt((AbstractSpell s) -> ClientAtlas.casts(s.getSpellId())).reversed())
                .toList();
        if (ranked.isEmpty()) {
            // The first threshold, or 0 when there are none, tells the player how many casts the
            // first rank needs.
            return paragraph(g, font, Component.translatable("spell_atlas.perks.none",
                    thresholds.isEmpty() ? 0 : thresholds.get(0)), x, y, w, BookTheme.dim());
        }

        Player player = Minecraft.getInstance().player;
        for (var s : ranked) {
            var perks = ClientAtlas.perks(s.getSpellId());
            int rank = Mastery.rank(ClientAtlas.casts(s.getSpellId()), thresholds);
            boolean hover = inside(mouseX, mouseY, x, y, w, 22) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            g.fill(x, y, x + w, y + 22, hover ? BookTheme.hover() : BOX);
            g.renderOutline(x, y, w, 22, hover ? BookTheme.gold() : BookTheme.line());

            spell(g, s, x + 3, y + 3);
            // Reserves 12 pixels per rank for perk icons, so the name is shortened to stay clear
            // of them.
            int iconsW = rank * 12;
            String name = player == null ? s.getSpellId() : s.getDisplayName(player).getString();
            g.drawString(font, font.plainSubstrByWidth(name, w - 30 - iconsW),
                    x + 23, y + 3, BookTheme.text(), false);
            g.drawString(font, Component.translatable("spell_atlas.mastery.rank", Mastery.roman(rank)),
                    x + 23, y + 12, BookTheme.gold(), false);

            if (rules.perks()) {
                for (int r = 1; r <= rank; r++) {
                    // Icons are aligned to the right edge with the highest rank last. With rank 3,
                    // ranks 1, 2 and 3 sit at x + w − 40, x + w − 28 and x + w − 16.
                    int ix = x + w - 4 - (rank - r + 1) * 12;
                    boolean picked = Perks.picked(perks, r);
                    // Perks that have not been picked are drawn dimmed to 45 % brightness through
                    // the shader colour.
                    if (!picked) RenderSystem.setShaderColor(0.45f, 0.45f, 0.45f, 1f);
                    // The letters in "PTH" give the index into PERK_ICONS: P is power, T is thrift
                    // and H is haste.
                    g.blitSprite(PERK_ICONS["PTH".indexOf(Perks.of(perks, r))], ix, y + 7, 9, 9);
                    // Resetting the colour after every icon keeps the dimming from carrying over
                    // to later drawing.
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                }
            }
            clicks.add(new GuideBase.Click(x, y, w, 22, () -> nav.openSpell(s)));
            // Each row is 22 pixels high, plus a 3-pixel gap.
            y += 25;
        }
        return y;
    }
}
