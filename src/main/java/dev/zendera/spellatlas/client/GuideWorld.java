/*
 * Draws the world sections of the guide: rift anomalies with a readiness card, magic contracts
 * found in the inventory, goals from other mods, weekly and daily challenges, nemesis cards with
 * their hall of the fallen, and the duel leaderboard. Each section method reads a snapshot from
 * ClientAtlas, or the player's inventory for contracts. It lays cards out top-down from y and
 * returns the y below what it drew, so the caller can stack the next block. Waypoint buttons are
 * only drawn when a known minimap mod is loaded. They register a rectangle in the inherited clicks
 * list whose action sends a payload to the server. Drawing relies on inherited helpers such as
 * paragraph, heading, BOX, icons and the pane and mouse fields.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.Anomalies;
import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.Challenges;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Nemeses;
import dev.zendera.spellatlas.PackGoals;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The world sections: anomalies, contracts, pack goals, challenges, nemeses
 * and the duel leaderboard. Waypoint buttons send a request to the server.
 */
abstract class GuideWorld extends GuideShop {
    // ---- shared -------------------------------------------------------------

    GuideWorld(GuidePanel.Nav nav, ItemIcons icons) {
        super(nav, icons);
    }

    /** Warning red for borders and headings. */
    private static final int RED = 0xFFE05050;

    // ---- nemeses and duels ----------------------------------------------------

    /** Comma-separated trait names; "?" marks a trait not yet known. */
    private static Component traits(List<String> traits) {
        MutableComponent out = Component.empty();
        // Builds the list with a ", " before every entry but the first. A "?" entry becomes the
        // literal "???" and is not passed to Nemeses.traitName, so ["fire", "?"] renders as the
        // fire trait's name followed by ", ???".
        for (int i = 0; i < traits.size(); i++) {
            if (i > 0) out.append(", ");
            String t = traits.get(i);
            out.append(t.equals("?") ? Component.literal("???") : Nemeses.traitName(t));
        }
        return out;
    }

    /** Nemesis cards, your own first and then by rank, followed by the hall of the fallen. */
    int nemeses(GuiGraphics g, Font font, Player player, int x, int y, int w) {
        AtlasPayloads.NemesisList data = ClientAtlas.nemeses();
        // When the feature is off only the notice is drawn, and the hall of the fallen is skipped
        // as well.
        if (!data.enabled()) return paragraph(g, font, Component.translatable("spell_atlas.nemesis.off"), x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.nemesis.intro"), x, y, w, BookTheme.dim());
        // An empty list still falls through to the hall of the fallen below.
        if (data.nemeses().isEmpty()) y = paragraph(g, font, Component.translatable("spell_atlas.nemesis.none"), x, y, w, BookTheme.dim());

        // The player's UUID as a string, compared against each view's target string to find the
        // player's own nemesis.
        String me = player.getUUID().toString();
        // Sorts a copy, so the order of the list held by ClientAtlas is left as received.
        List<AtlasPayloads.NemesisView> sorted = new ArrayList<>(data.nemeses());
        // Primary key puts the player's own nemesis (key 0) ahead of all others (key 1), then
        // higher rank first; ranks 1 (own), 3 and 2 come out as own, 3, 2.
        sorted.sort(Comparator.<AtlasPayloads.NemesisView>comparingInt(v -> v.target().equals(me) ? 0 : 1)
                .thenComparing(Comparator.comparingInt(AtlasPayloads.NemesisView::rank).reversed()));

        for (AtlasPayloads.NemesisView v : sorted) {
            // Clamps the sent rank into 0..3 before indexing Rank.values(), so 7 maps to index 3
            // and -1 to index 0.
            Nemeses.Rank rank = Nemeses.Rank.values()[Math.max(0, Math.min(3, v.rank()))];
            boolean mine = v.target().equals(me);

            List<FormattedCharSequence> lines = new ArrayList<>();
            // An unparsable or unregistered school id falls back to showing the raw string in the
            // card text.
            SchoolType school = SchoolRegistry.REGISTRY.get(ResourceLocation.tryParse(v.school()));
            // Wraps at w - 30 because the text column starts at x + 24, to the right of the icon.
            lines.addAll(font.split(Component.translatable("spell_atlas.nemesis.card_school",
                    school == null ? Component.literal(v.school()) : Names.school(school),
                    v.escapes(), String.join(", ", v.victims())), w - 30));
            lines.addAll(font.split(Component.translatable("spell_atlas.nemesis.card_strengths", traits(v.strengths()))
                    .withStyle(ChatFormatting.RED), w - 30));
            lines.addAll(font.split(Component.translatable("spell_atlas.nemesis.card_weaknesses", traits(v.weaknesses()))
                    .withStyle(ChatFormatting.GREEN), w - 30));
            if (!v.scars().isEmpty()) {
                List<Component> scars = new ArrayList<>();
                for (String s : v.scars()) {
                    SchoolType ss = SchoolRegistry.REGISTRY.get(ResourceLocation.tryParse(s));
                    // The literal "armor" scar has its own line; every other scar is looked up as
                    // a school id, with the raw string as fallback.
                    scars.add(s.equals("armor") ? Component.translatable("spell_atlas.nemesis.scar_armor")
                            : Component.translatable("spell_atlas.nemesis.scar_school", ss == null ? Component.literal(s) : ss.getDisplayName()));
                }
                MutableComponent sc = Component.empty();
                for (int i = 0; i < scars.size(); i++) sc.append(i > 0 ? Component.literal(", ") : Component.empty()).append(scars.get(i));
                lines.addAll(font.split(Component.translatable("spell_atlas.nemesis.card_scars", sc).withStyle(ChatFormatting.GRAY), w - 30));
            }
            Component where;
            // Distance and compass direction are only meaningful in the same dimension, matched by
            // dimension id; otherwise the card shows raw coordinates plus the dimension id.
            if (player.level().dimension().location().toString().equals(v.dim())) {
                // Adding 0.5 measures to the centre of the lair's block, not its corner.
                double dx = v.x() + 0.5 - player.getX(), dz = v.z() + 0.5 - player.getZ();
                String[] dirs = {"s", "sw", "w", "nw", "n", "ne", "e", "se"};
                // atan2(-dx, dz) is 0 degrees due south (+z) and 90 due west; dividing by 45 and
                // rounding picks one of eight sectors, floorMod wrapping negatives. Example: dx =
                // 10, dz = 10 gives -45 degrees, -1, index 7, "se".
                String dir = dirs[Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45.0), 8)];
                where = Component.translatable("spell_atlas.nemesis.card_lair", Component.translatable("spell_atlas.anomaly.where",
                        (int) Math.sqrt(dx * dx + dz * dz), Component.translatable("spell_atlas.anomaly.dir." + dir), v.x(), v.z()));
            } else {
                where = Component.translatable("spell_atlas.nemesis.card_lair_far", v.x(), v.y(), v.z(), v.dim());
            }
            lines.addAll(font.split(where.copy().withStyle(ChatFormatting.DARK_GRAY), w - 30));

            // 16 pixels of header and padding plus 10 per wrapped line; the text lines start at y
            // + 15.
            int boxH = 16 + lines.size() * 10;
            // The player's own nemesis card gets a translucent red fill and a red border to stand
            // out from the rest.
            g.fill(x, y, x + w, y + boxH, mine ? 0x40A02020 : BOX);
            g.renderOutline(x, y, w, boxH, mine ? RED : 0xFF8A7A9E);
            // Unknown entity types, or types without a spawn egg, fall back to a skeleton skull
            // icon.
            EntityType<?> type = EntityType.byString(v.type()).orElse(null);
            SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
            icons.draw(g, font, egg == null ? new ItemStack(Items.SKELETON_SKULL) : new ItemStack(egg), x + 4, y + 4);
            Component name = Component.literal(v.first()).append(" ").append(Component.translatable(v.epithet()))
                    .withStyle(rank.colour());
            // Truncated to w - 90 so the right-aligned rank label fits. OR-ing 0xFF000000 gives
            // the rank colour's RGB value full alpha for drawString.
            g.drawString(font, font.plainSubstrByWidth(name.getString(), w - 90), x + 24, y + 4,
                    0xFF000000 | rank.colour().getColor(), false);
            Component rk = mine ? Component.translatable("spell_atlas.nemesis.yours").withStyle(ChatFormatting.RED) : rank.display();
            g.drawString(font, rk, x + w - 5 - font.width(rk), y + 4, BookTheme.text(), false);
            int ly = y + 15;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 24, ly, BookTheme.text(), false);
                ly += 10;
            }

            // The button sits in the card's bottom-right corner, 14 pixels above the bottom edge,
            // and only appears when either map mod is loaded.
            if (ModList.get().isLoaded("xaerominimap") || ModList.get().isLoaded("journeymap")) {
                Component add = Component.translatable("spell_atlas.anomaly.waypoint");
                int bw = font.width(add) + 8, bx = x + w - 5 - bw, by = y + boxH - 14;
                g.fill(bx, by, bx + bw, by + 11, 0xFF1E1528);
                g.renderOutline(bx, by, bw, 11, BookTheme.line());
                g.drawString(font, add, bx + 4, by + 2, BookTheme.text(), false);
                int nid = v.id();
                // The click sends the nemesis id, not its coordinates, in a NemesisWaypoint
                // payload.
                clicks.add(new GuideBase.Click(bx, by, bw, 11, () -> PacketDistributor.sendToServer(new AtlasPayloads.NemesisWaypoint(nid))));
            }
            y += boxH + 4;
        }

        // The two-pixel offset separates the hall heading from the last card.
        y = heading(g, font, Component.translatable("spell_atlas.nemesis.hall"), x, y + 2, w);
        if (data.fallen().isEmpty()) return paragraph(g, font, Component.translatable("spell_atlas.nemesis.hall_empty"), x, y, w, BookTheme.dim());
        for (AtlasPayloads.FallenView f : data.fallen()) {
            // Same 0..3 clamp as the cards, so out-of-range ranks from the payload cannot overflow
            // the values array.
            Nemeses.Rank rank = Nemeses.Rank.values()[Math.max(0, Math.min(3, f.rank()))];
            Component line = Component.translatable("spell_atlas.nemesis.fallen_line",
                    Component.literal(f.first()).append(" ").append(Component.translatable(f.epithet())).withStyle(rank.colour()),
                    rank.display(), f.slayer());
            y = paragraph(g, font, line, x, y, w, BookTheme.text());
        }
        return y;
    }

    /** The leader board: where you stand, and who stands higher. */
    int duels(GuiGraphics g, Font font, int x, int y, int w) {
        AtlasPayloads.DuelInfo info = ClientAtlas.duels();
        // When duels are disabled, only the notice is drawn.
        if (!info.enabled()) return paragraph(g, font, Component.translatable("spell_atlas.duel.off"), x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.duel.intro"), x, y, w, BookTheme.dim());

        // The player's own row is drawn first as a gold 24-pixel box with rating and win/loss/draw
        // record; y then moves 30, leaving a 6-pixel gap.
        AtlasPayloads.DuelRow own = info.own();
        g.fill(x, y, x + w, y + 24, 0x40E3B341);
        g.renderOutline(x, y, w, 24, BookTheme.gold());
        g.drawString(font, Component.translatable("spell_atlas.duel.your_rating", own.rating()), x + 5, y + 3, BookTheme.gold(), false);
        g.drawString(font, Component.translatable("spell_atlas.duel.record", own.wins(), own.losses(), own.draws()), x + 5, y + 13, BookTheme.text(), false);
        y += 30;

        y = heading(g, font, Component.translatable("spell_atlas.duel.top"), x, y, w);
        // With no ranked duelists the section ends after the heading.
        if (info.top().isEmpty()) return paragraph(g, font, Component.translatable("spell_atlas.duel.no_duels"), x, y, w, BookTheme.dim());
        // Places are numbered 1, 2, 3 in the order the list arrives; no sorting happens here.
        int n = 1;
        for (AtlasPayloads.DuelRow row : info.top()) {
            String rank = (n++) + ".";
            g.drawString(font, rank, x, y, BookTheme.dim(), false);
            // Names are cut to w - 110 to leave room for the stats. A row whose name equals the
            // player's own is drawn in gold, matched by name string.
            g.drawString(font, font.plainSubstrByWidth(row.name(), w - 110), x + 16, y,
                    row.name().equals(own.name()) ? BookTheme.gold() : BookTheme.text(), false);
            // Rating, then wins/losses/draws, right-aligned against the card edge.
            String stats = row.rating() + "  " + row.wins() + "/" + row.losses() + "/" + row.draws();
            g.drawString(font, stats, x + w - font.width(stats), y, BookTheme.dim(), false);
            y += 11;
        }
        return y + 4;
    }

    // ---- the four steps --------------------------------------------------

    /**
     * The anomaly readiness card: four tiers unlocked by the number of
     * discovered spells, a bar toward the next tier and a hint on what it needs.
     */
    private int readinessCard(GuiGraphics g, Font font, List<Integer> need, int x, int y, int w) {
        int spells = ClientAtlas.discoveredCount();
        int tier = 0;
        // Tier is set from every threshold met among the first four, so it ends as the highest
        // index met plus one. With need [5, 15, 30, 50] and 20 spells, tier is 2.
        for (int i = 0; i < 4 && i < need.size(); i++) if (spells >= need.get(i)) tier = i + 1;
        boolean locked = tier == 0, all = tier >= 4;

        int border = locked ? RED : BookTheme.gold();
        // Four steps in a row when wide enough, otherwise two rows of two.
        int cols = (w - 10 - 3 * 4) / 4 >= 56 ? 4 : 2;
        // One row of four or two rows of two. With w = 250, (250 - 22) / 4 = 57 passes the 56
        // test; with w = 230 it is 52, so two columns are used.
        int rows = 4 / cols;
        // Each step's width after the 5-pixel side padding and 4-pixel gaps; w = 250 with four
        // columns gives (240 - 12) / 4 = 57.
        int stepW = ((w - 10) - (cols - 1) * 4) / cols;
        int stepH = 22;
        Component title = locked ? Component.translatable("spell_atlas.anomaly.ready.title_locked")
                : Component.translatable("spell_atlas.anomaly.ready.title", Anomalies.Level.values()[tier - 1].display());
        Component count = Component.translatable("spell_atlas.anomaly.ready.count", spells);
        int hintWidth = w - 10;
        // Between the locked and complete cases this reads need.get(tier), so need must hold at
        // least tier + 1 entries. The singular key is chosen when exactly one more spell is
        // needed.
        Component text = locked ? Component.translatable("spell_atlas.anomaly.ready.hint_locked")
                : all ? Component.translatable("spell_atlas.anomaly.ready.hint_all")
                : Component.translatable(need.get(tier) - spells == 1
                ? "spell_atlas.anomaly.ready.hint_one" : "spell_atlas.anomaly.ready.hint",
                need.get(tier) - spells, Anomalies.Level.values()[tier].display());
        int lines = font.split(text, hintWidth).size();
        // Height is the title band (20), each step row plus its gap, a 1-pixel gap, the 7-pixel
        // bar, a 5-pixel gap, 10 per hint line and 4 of padding. One row and two hint lines give
        // 20 + 26 + 1 + 7 + 5 + 20 + 4 = 83.
        int h = 20 + rows * (stepH + 4) + 1 + 7 + 5 + lines * 10 + 4;

        g.fill(x, y, x + w, y + h, BOX);
        g.renderOutline(x, y, w, h, border);

        g.drawString(font, title, x + 5, y + 6, locked ? RED : BookTheme.gold(), false);
        g.drawString(font, count, x + w - 5 - font.width(count), y + 6, BookTheme.dim(), false);

        // Steps start under the title line: 6 pixels of top padding, 10 for the text, 4 of gap.
        int sy0 = y + 6 + 10 + 4;
        for (int i = 0; i < 4; i++) {
            // Column is i % cols and row is i / cols, so with two columns the third step (i = 2)
            // wraps to the start of the second row.
            int sx = x + 5 + (i % cols) * (stepW + 4), sy = sy0 + (i / cols) * (stepH + 4);
            // Steps below the tier are done, the step at the tier is the one being worked toward,
            // and later ones are drawn dimmed.
            boolean done = i < tier, next = i == tier;
            int colour = done ? BookTheme.green() : next ? BookTheme.gold() : BookTheme.line();
            g.fill(sx, sy, sx + stepW, sy + stepH, next ? BookTheme.hover() : 0xFF170F21);
            g.renderOutline(sx, sy, stepW, stepH, colour);
            // The step's face, then its name and what it costs, on two lines.
            Component name = Anomalies.Level.values()[i].display();
            String sub = done ? Component.translatable("spell_atlas.anomaly.ready.done").getString()
                    : Component.translatable("spell_atlas.anomaly.ready.need", i < need.size() ? need.get(i) : 0).getString();
            String[] stepIcons = {"easy", "medium", "hard", "catastrophe"};
            // The shader colour is global render state, so the grey tint for future steps is reset
            // to white right after the blit. Without the reset, everything drawn afterwards would
            // be tinted.
            if (!done && !next) RenderSystem.setShaderColor(0.55f, 0.55f, 0.6f, 1f);
            PageIcons.blit(g, "spell_atlas:textures/gui/page/step_" + stepIcons[i] + ".png", sx + 3, sy + (stepH - 12) / 2);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // The name and its cost centered between the step's icon and its right edge.
            int tx = sx + 12 + 5, tw = stepW - 12 - 7;
            String nameText = font.plainSubstrByWidth(name.getString(), tw);
            g.drawString(font, nameText, tx + (tw - font.width(nameText)) / 2, sy + 3,
                    done ? BookTheme.green() : next ? BookTheme.gold() : BookTheme.text(), false);
            sub = font.plainSubstrByWidth(sub, tw);
            g.drawString(font, sub, tx + (tw - font.width(sub)) / 2, sy + 12, BookTheme.dim(), false);
        }

        int by = sy0 + rows * (stepH + 4) + 1;
        int bw = w - 10;
        g.fill(x + 5, by, x + 5 + bw, by + 7, 0xFF0B0710);
        g.renderOutline(x + 5, by, bw, 7, BookTheme.line());
        // Progress within the current tier's span. With need [5, 15, …], 10 spells and tier 1, it
        // is (10 - 5) / (15 - 5) = 0.5. While locked it is spells / need[0]. Math.max(1, …) avoids
        // dividing by zero when two thresholds are equal.
        double frac = all ? 1.0 : (double) (spells - (tier == 0 ? 0 : need.get(tier - 1)))
                / Math.max(1, need.get(tier) - (tier == 0 ? 0 : need.get(tier - 1)));
        // The fraction is clamped to 0..1 and scaled to the bar's inner width bw - 2; bw = 240 at
        // 0.5 fills 119 pixels.
        int fill = (int) Math.round((bw - 2) * Math.max(0, Math.min(1, frac)));
        if (fill > 0) g.fill(x + 6, by + 1, x + 6 + fill, by + 6, BookTheme.gold());

        int ty = by + 7 + 5;
        for (FormattedCharSequence line : font.split(text, hintWidth)) {
            g.drawString(font, line, x + 5, ty, BookTheme.dim(), false);
            ty += 10;
        }
        return y + h + 4;
    }

    // ---- anomalies ---------------------------------------------------------

    /**
     * The open rifts with their school, level, location and wave state. When
     * rifts are gated, the readiness card sits above the list.
     */
    int anomalies(GuiGraphics g, Font font, Player player, int x, int y, int w) {
        AtlasPayloads.Rifts rifts = ClientAtlas.rifts();
        if (!rifts.enabled()) return paragraph(g, font, Component.translatable("spell_atlas.anomaly.off"), x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.anomaly.intro"), x, y, w, BookTheme.dim());
        // The readiness card is drawn whenever the gate is on, even if no rift is open.
        if (rifts.gate()) y = readinessCard(g, font, rifts.thresholds(), x, y, w);
        if (rifts.rifts().isEmpty()) return paragraph(g, font, Component.translatable("spell_atlas.anomaly.none"), x, y, w, BookTheme.dim());
        // Rift views carry only x and z here, and distance and direction are drawn only while the
        // player is in the overworld.
        boolean overworld = player.level().dimension() == Level.OVERWORLD;
        boolean map = ModList.get().isLoaded("xaerominimap") || ModList.get().isLoaded("journeymap");
        int index = 0;
        for (AtlasPayloads.RiftView r : rifts.rifts()) {
            // The running index changes every pass, so it is copied into a per-iteration local the
            // click lambda can capture.
            int riftIndex = index++;
            SchoolType school = SchoolRegistry.REGISTRY.get(ResourceLocation.tryParse(r.school()));
            Component name = school == null ? Component.literal(r.school()) : Names.school(school);
            // parse can yield null, which is why the level label below is guarded and the border
            // falls back to grey.
            Anomalies.Level level = Anomalies.Level.parse(r.level());
            g.fill(x, y, x + w, y + 34, BOX);
            g.renderOutline(x, y, w, 34, level == Anomalies.Level.CATASTROPHE ? RED : 0xFF8A7A9E);
            g.drawString(font, name, x + 5, y + 4, school == null ? BookTheme.text() : schoolColour(school), false);
            if (level != null) g.drawString(font, level.display(), x + w - 5 - font.width(level.display()), y + 4, BookTheme.text(), false);
            String where;
            if (overworld) {
                double dx = r.x() + 0.5 - player.getX(), dz = r.z() + 0.5 - player.getZ();
                String[] dirs = {"s", "sw", "w", "nw", "n", "ne", "e", "se"};
                String dir = dirs[Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45.0), 8)];
                where = Component.translatable("spell_atlas.anomaly.where", (int) Math.sqrt(dx * dx + dz * dz),
                        Component.translatable("spell_atlas.anomaly.dir." + dir), r.x(), r.z()).getString();
            } else {
                where = Component.translatable("spell_atlas.anomaly.where_far", r.x(), r.z()).getString();
            }
            g.drawString(font, font.plainSubstrByWidth(where, w - 10), x + 5, y + 14, BookTheme.dim(), false);
            // Wave 0 means the rift is waiting, 1 through waves shows "wave n of total", and
            // anything past waves means the guardian stage; with 3 waves, wave 4 shows the
            // guardian.
            Component state = r.wave() == 0 ? Component.translatable("spell_atlas.anomaly.state_wait")
                    : r.wave() <= r.waves() ? Component.translatable("spell_atlas.anomaly.state_wave", r.wave(), r.waves())
                    : Component.translatable("spell_atlas.anomaly.state_guardian");
            g.drawString(font, state, x + 5, y + 24, BookTheme.gold(), false);
            if (map) {
                Component add = Component.translatable("spell_atlas.anomaly.waypoint");
                int bw = font.width(add) + 8, bx = x + w - 5 - bw;
                // Hover needs the mouse inside both the button and the visible pane, so a button
                // scrolled outside the pane does not light up.
                boolean hover = inside(lastMouseX, lastMouseY, bx, y + 21, bw, 11)
                        && inside(lastMouseX, lastMouseY, paneX, paneY, paneW, paneH);
                g.fill(bx, y + 21, bx + bw, y + 32, hover ? BookTheme.hover() : 0xFF1E1528);
                g.renderOutline(bx, y + 21, bw, 11, hover ? BookTheme.gold() : BookTheme.line());
                g.drawString(font, add, bx + 4, y + 23, hover ? BookTheme.gold() : BookTheme.text(), false);
                // The payload carries the rift's position in the received list, not its
                // coordinates.
                clicks.add(new GuideBase.Click(bx, y + 21, bw, 11, () -> PacketDistributor.sendToServer(new AtlasPayloads.RiftWaypoint(riftIndex))));
            }
            // Each rift card is 34 pixels high, plus a 4-pixel gap.
            y += 38;
        }
        return y;
    }

    // ---- contracts ---------------------------------------------------------

    /** Is this a Bountiful contract that is paying you to use magic? */
    private static boolean magicContract(ItemStack stack, Player player) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the bountiful:bounty item can qualify; any other item returns false before the
        // costlier checks.
        if (!id.getNamespace().equals("bountiful") || !id.getPath().equals("bounty")) return false;
        // First check: the string form of the stack's data components containing the kill marker.
        if (stack.getComponents().toString().contains("spell_atlas:kill")) return true;
        // Otherwise look for the objective's text in the tooltip.
        String prefix = I18n.get("bountiful.entry.spell_atlas_arcanist_objs.kill_magic_mobs");
        for (Component line : stack.getTooltipLines(Item.TooltipContext.of(player.level()), player,
                TooltipFlag.NORMAL)) {
            if (line.getString().contains(prefix)
                    || line.getString().contains(I18n.get("spell_atlas.contracts.marker"))) return true;
        }
        return false;
    }

    /** The magic contracts in the inventory, each shown with its tooltip. */
    int contracts(GuiGraphics g, Font font, Player player, int x, int y, int w) {
        y = paragraph(g, font, Component.translatable("spell_atlas.contracts.intro"), x, y, w, BookTheme.dim());
        int shown = 0;
        Inventory inventory = player.getInventory();
        // Walks every slot the inventory reports, not only the hotbar, drawing one card per
        // matching stack.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !magicContract(stack, player)) continue;
            // The tooltip is built again here for display after magicContract has already examined
            // it.
            List<Component> lines = stack.getTooltipLines(Item.TooltipContext.of(player.level()), player, TooltipFlag.NORMAL);
            List<FormattedCharSequence> text = new ArrayList<>();
            for (Component line : lines) text.addAll(font.split(line, w - 30));
            // At least 24 pixels high so the 16-pixel item icon fits even with a single tooltip
            // line.
            int boxH = Math.max(24, 6 + text.size() * 10);
            g.fill(x, y, x + w, y + boxH, BOX);
            g.renderOutline(x, y, w, boxH, 0xFF8A7A9E);
            icons.draw(g, font, stack, x + 4, y + 4);
            int ly = y + 4;
            for (FormattedCharSequence line : text) {
                g.drawString(font, line, x + 26, ly, BookTheme.text(), false);
                ly += 10;
            }
            y += boxH + 4;
            shown++;
        }
        // The notice appears only when no slot held a magic contract.
        if (shown == 0) y = paragraph(g, font, Component.translatable("spell_atlas.contracts.none"), x, y, w, BookTheme.dim());
        return y;
    }

    // ---- mods (the packs' own goals) ---------------------------------------

    /** Goals from other mods, grouped by mod, each with its progress bar and points. */
    int packGoals(GuiGraphics g, Font font, int x, int y, int w) {
        List<AtlasPayloads.GoalView> goals = ClientAtlas.packGoals().goals();
        if (goals.isEmpty()) return paragraph(g, font, Component.translatable("spell_atlas.pack.empty"), x, y, w, BookTheme.dim());
        // Counts finished goals across every mod for the intro line.
        long finished = goals.stream().filter(AtlasPayloads.GoalView::done).count();
        y = paragraph(g, font, Component.translatable("spell_atlas.pack.intro", finished, goals.size()), x, y, w, BookTheme.dim());
        // Starts as null so the first goal always opens a heading. A new heading is drawn each
        // time the mod changes from the previous goal, while its counts cover every goal of that
        // mod in the list.
        String group = null;
        for (AtlasPayloads.GoalView goal : goals) {
            if (!goal.mod().equals(group)) {
                group = goal.mod();
                // group is reassigned in the loop, so a final copy is needed for the stream
                // lambdas.
                final String mod = group;
                long done = goals.stream().filter(o -> o.mod().equals(mod) && o.done()).count();
                long all = goals.stream().filter(o -> o.mod().equals(mod)).count();
                y = heading(g, font, Component.literal(mod + "  " + done + " / " + all), x, y, w);
            }
            Component text = PackGoals.describe(goal.kind(), goal.target(), goal.count(), goal.label());
            List<FormattedCharSequence> lines = font.split(text, w - 12);
            int boxH = lines.size() * 10 + 16;
            g.fill(x, y, x + w, y + boxH, goal.done() ? 0x40305020 : BOX);
            g.renderOutline(x, y, w, boxH, goal.done() ? BookTheme.gold() : BookTheme.line());
            int ty = y + 4;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 5, ty, goal.done() ? BookTheme.gold() : BookTheme.text(), false);
                ty += 10;
            }
            // The bar leaves 78 pixels on the right for the points label and the count.
            int barW = w - 78;
            g.fill(x + 5, ty + 1, x + 5 + barW, ty + 5, BookTheme.slot());
            // Fill is progress / count capped at 1, with count floored at 1 against division by
            // zero; progress 3 of 4 on a 172-pixel bar fills 129.
            g.fill(x + 5, ty + 1, x + 5 + (int) (barW * Math.min(1, (double) goal.progress() / Math.max(1, goal.count()))),
                    ty + 5, goal.done() ? BookTheme.gold() : BookTheme.green());
            String count = goal.done() ? Component.translatable("spell_atlas.challenges.done").getString()
                    : goal.progress() + " / " + goal.count();
            g.drawString(font, count, x + w - 5 - font.width(count), ty - 1,
                    goal.done() ? BookTheme.gold() : BookTheme.dim(), false);
            // The reward points sit 4 pixels right of the bar, drawn in gold once the goal is
            // done.
            String points = "+" + goal.points();
            g.drawString(font, points, x + 5 + barW + 4, ty - 1,
                    goal.done() ? BookTheme.gold() : 0xFFC9A6FF, false);
            y += boxH + 4;
        }
        // The reward note closes the section after all goals.
        return paragraph(g, font, Component.translatable("spell_atlas.pack.reward"), x, y + 2, w, BookTheme.dim());
    }

    // ---- challenges --------------------------------------------------------

    /** The weekly or daily challenges, the time left on them and how far each one is. */
    int challenges(GuiGraphics g, Font font, int x, int y, int w, boolean daily) {
        // The daily flag only picks which challenge list is read; the cards are drawn the same
        // way.
        List<AtlasPayloads.ChallengeView> challenges = (daily
                ? ClientAtlas.dailyChallenges() : ClientAtlas.challenges()).challenges();
        if (challenges.isEmpty()) return paragraph(g, font,
                Component.translatable(daily ? "spell_atlas.challenges.daily_off" : "spell_atlas.challenges.off"), x, y, w, BookTheme.dim());
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level the time counts as 0, so the countdowns show their full span.
        long time = level == null ? 0 : level.getDayTime();
        long intoDay = time % 24000L;
        if (daily) {
            // Minutes (1200 ticks each) until the day rolls over, rounded up.
            long minutes = Math.max(1, (24000L - intoDay + 1199L) / 1200L);
            y = paragraph(g, font, Component.translatable("spell_atlas.challenges.daily_intro", minutes), x, y, w, BookTheme.dim());
        } else {
            // Day number mod 7, counted down from 7: day 0 shows 7 days left and day 13 (13 % 7 =
            // 6) shows 1.
            long daysLeft = 7L - ((time / 24000L) % 7L);
            y = paragraph(g, font, Component.translatable("spell_atlas.challenges.intro", daysLeft), x, y, w, BookTheme.dim());
        }
        for (AtlasPayloads.ChallengeView c : challenges) {
            Component text = Challenges.describe(c.kind(), c.school(), c.target());
            List<FormattedCharSequence> lines = font.split(text, w - 12);
            int boxH = lines.size() * 10 + 16;
            g.fill(x, y, x + w, y + boxH, c.done() ? 0x40305020 : BOX);
            g.renderOutline(x, y, w, boxH, c.done() ? BookTheme.gold() : BookTheme.line());
            int ty = y + 4;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 5, ty, c.done() ? BookTheme.gold() : BookTheme.text(), false);
                ty += 10;
            }
            // The bar leaves 60 pixels on the right for the count or the done label.
            int barW = w - 60;
            g.fill(x + 5, ty + 1, x + 5 + barW, ty + 5, BookTheme.slot());
            // Same capped fraction as the pack goals, with the target floored at 1 so a zero
            // target cannot divide by zero.
            g.fill(x + 5, ty + 1, x + 5 + (int) (barW * Math.min(1, (double) c.progress() / Math.max(1, c.target()))),
                    ty + 5, c.done() ? BookTheme.gold() : BookTheme.green());
            String count = c.done() ? Component.translatable("spell_atlas.challenges.done").getString()
                    : c.progress() + " / " + c.target();
            g.drawString(font, count, x + w - 5 - font.width(count), ty - 1, c.done() ? BookTheme.gold() : BookTheme.dim(), false);
            y += boxH + 4;
        }
        // The reward note matches the daily or weekly mode and follows the last card.
        return paragraph(g, font, Component.translatable(daily ? "spell_atlas.challenges.daily_reward" : "spell_atlas.challenges.reward"), x, y + 2, w, BookTheme.dim());
    }
}
