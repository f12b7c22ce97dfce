package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Perks;
import dev.zendera.spellatlas.SchoolColours;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

/**
 * Shared state and draw helpers for the guide's page renderers: recorded click rects and spell
 * icon rects, the last mouse position and pane rect, a hover tip drawn on top, and common
 * paragraph, heading, tree strip and spell slot drawing.
 */
abstract class GuideBase {

    /** Shared translucent box colour. */
    static final int BOX = 0x40000000;

    final GuidePanel.Nav nav;
    final ItemIcons icons;

    /** A clickable rect and the action run when it is pressed. */
    record Click(int x, int y, int w, int h, Runnable action) {}

    /** A spell slot's icon rect, for hover tooltips. */
    record SpellIcon(AbstractSpell spell, int x, int y) {}

    final List<Click> clicks = new ArrayList<>();
    final List<SpellIcon> spellIcons = new ArrayList<>();

    // Last mouse position and the pane rect.
    int lastMouseX;
    int lastMouseY;
    int paneX;
    int paneY;
    int paneW;
    int paneH;

    /** Hover tip the current sheet wants drawn on top. */
    List<Component> pageTip;

    GuideBase(GuidePanel.Nav nav, ItemIcons icons) {
        this.nav = nav;
        this.icons = icons;
    }

    /** Word-wrapped paragraph; returns the y below it. */
    int paragraph(GuiGraphics g, Font font, Component text, int x, int y, int w, int colour) {
        // Lines step 10 px. Example: 3 lines from y=20 draw at 20, 30 and 40 and return 53 (50
        // plus a 3 px gap).
        for (FormattedCharSequence line : font.split(text, w)) {
            g.drawString(font, line, x, y, colour, false);
            y += 10;
        }
        return y + 3;
    }

    /** The skill tree strip: spendable points left and total earned; returns the y below it. */
    int treeStrip(GuiGraphics g, Font font, int x, int y, int w) {
        AtlasPayloads.TreeState tree = ClientAtlas.tree();
        // The strip is 14 px tall; the y+19 return leaves a 5 px gap below it.
        g.fill(x, y, x + w, y + 14, 0xFF2A1D3B);
        g.drawString(font, Component.translatable("spell_atlas.tree.points", tree.points()),
            x + 4, y + 3, BookTheme.tone(0xFF7FE0E0), false);
        String earned = Component.translatable("spell_atlas.tree.earned", tree.earned()).getString();
        // Right-aligned with a 4 px inset to mirror the left text.
        g.drawString(font, earned, x + w - 4 - font.width(earned), y + 3, BookTheme.dim(), false);
        return y + 19;
    }

    /** Section header with an underline; returns the y below it. */
    int heading(GuiGraphics g, Font font, Component text, int x, int y, int w) {
        y += 2; // small gap above the header
        g.drawString(font, text, x, y, BookTheme.head(), false);
        // A 1 px underline at y+10, as wide as the text plus 6 but never wider than w.
        g.fill(x, y + 10, x + Math.min(w, font.width(text) + 6), y + 11, BookTheme.line());
        // Measured from the incoming y this is y+17, counting the 2 px gap above.
        return y + 15;
    }

    /** A spell icon slot on a plate; known spells show their icon, others a silhouette. */
    static void drawSpell(GuiGraphics g, AbstractSpell spell, int x, int y, boolean known) {
        // An 18×18 plate, 1 px wider on each side than the 16×16 icon.
        g.fill(x - 1, y - 1, x + 17, y + 17, known ? BookTheme.selected() : BookTheme.slot());
        if (!known) {
            silhouette(g, spell, x, y);
            return;
        }
        g.blit(spell.getSpellIconResource(), x, y, 0, 0, 16, 16, 16, 16);
    }

    /**
     * The unknown-spell treatment: the icon shape in near-black with a halo in the school colour,
     * and a pulsing '?' over it.
     */
    static void silhouette(GuiGraphics g, AbstractSpell spell, int x, int y) {
        Vector3f c = SchoolColours.of(spell.getSchoolType());
        // Blending must be on for the 0.35 halo alpha to take effect.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(c.x() * 0.6f, c.y() * 0.6f, c.z() * 0.6f, 0.35f);
        // The halo is drawn first at four 1 px offsets, so the dark icon drawn next covers its
        // centre and only a rim shows.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) { // colour halo
            g.blit(spell.getSpellIconResource(), x + d[0], y + d[1], 0, 0, 16, 16, 16, 16);
        }
        RenderSystem.setShaderColor(0.1f, 0.08f, 0.14f, 1f);
        g.blit(spell.getSpellIconResource(), x, y, 0, 0, 16, 16, 16, 16); // icon shape, near-black
        // Resets the tint; without this, every later draw would stay near-black.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // the '?' pulses slowly between a dimmer and a brighter tint
        float pulse = 0.6f + 0.4f * (float) Math.sin(Util.getMillis() / 350.0);
        // At pulse 1.0 the channels reach 255, 210 and 255, and never more, so no channel spills
        // into the next. At 0.2 they are 147, 122 and 179.
        int glow = 0xFF000000 | ((int) (120 + 135 * pulse) << 16) | ((int) (100 + 110 * pulse) << 8)
            | (int) (160 + 95 * pulse);
        Font font = Minecraft.getInstance().font;
        // Half-alpha shadow in the school colour, 1 px right of the main '?'. Colour components
        // are taken as 0..1 and scaled to 0..255.
        g.drawString(font, "?", x + 6, y + 4, 0x80000000 | ((int) (c.x() * 255) << 16) | ((int) (c.y() * 255) << 8)
            | (int) (c.z() * 255), false); // dim school-coloured shadow
        g.drawString(font, "?", x + 5, y + 4, glow, false);
    }

    /** Renders a spell icon and records its rect for hover tooltips; unknown spells show as a silhouette. */
    void spell(GuiGraphics g, AbstractSpell spell, int x, int y) {
        drawSpell(g, spell, x, y, ClientAtlas.knows(spell.getSpellId()));
        // Recorded after drawing; the hover rect is the 16×16 icon at (x, y).
        spellIcons.add(new SpellIcon(spell, x, y));
    }

    /** The school's name colour (plain text colour if none). */
    static int schoolColour(SchoolType school) {
        TextColor c = Names.school(school).getStyle().getColor();
        // TextColor's value has no alpha byte, so it is forced opaque.
        return c == null ? BookTheme.text() : 0xFF000000 | c.getValue();
    }

    /** A balance-config fraction as a display percentage, straight from {@link Balance}. */
    static String pct(String balanceKey) {
        return Perks.pct(Balance.d(balanceKey));
    }

    /** Whether the point lies inside the (x, y, w, h) rect (mouse hit tests). */
    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open rect: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The page id for a school ({@code school/<ns>/<path>}; see {@link Guide.Page#id}). */
    static String schoolPage(SchoolType school) {
        // This must match the ids built in Guide.load, or school links will not find their pages.
        return "school/" + school.getId().getNamespace() + "/" + school.getId().getPath();
    }
}
