/*
 * Draws a framed stats panel beside the survival inventory and handles clicks on it. area() picks
 * the rectangle again on every call: a strip the inventory's width above it, else a 124-wide box
 * to the right under the potion effects, else a box on the left while the recipe book is closed.
 * render() draws the strip or the box layout depending on that rectangle's width, and click()
 * recomputes the same rectangle so its hit tests match what was drawn. The fold flag lives in the
 * client config, is read on each call, and is flipped and saved by the arrow. bottomArea() and
 * renderBottom() place and paint a separate schools strip below the inventory.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ClientConfig;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

/**
 * Stats panel shown next to the vanilla inventory: Iron's attribute stats plus
 * the daily-spell row, and optionally a schools strip below the inventory.
 *
 * <p>It prefers a strip above the inventory, falls back to a box on the right
 * of it, then to one on the left when the recipe book is closed.
 *
 * <p>Has its own collapse state ({@code INVENTORY_COLLAPSED}, default folded).
 * Folded it shows the mana bar plus the daily row; unfolded it shows the
 * attribute view.
 */
public final class InventoryPanel {

    /**
     * Width of the box layouts; strip() tells strip from box by this width alone, since a strip
     * takes the inventory's width instead.
     */
    private static final int W = 124;
    /**
     * Inner margin on every side; heights add it twice and hit boxes measure from it.
     */
    private static final int PAD = 8;
    /** Height of the daily row under the unfolded quick view. */
    private static final int DAILY_H = 24;

    /**
     * Sprite stretched over the whole panel rectangle by both render methods.
     */
    private static final ResourceLocation FRAME =
        ResourceLocation.fromNamespaceAndPath("spell_atlas", "book_frame");

    private InventoryPanel() {}

    /**
     * An IllegalStateException from the config read counts as off, so area() and bottomArea()
     * return null and nothing is drawn or clickable.
     */
    private static boolean enabled() {
        try {
            return ClientConfig.INVENTORY_STATS.get();
        } catch (final IllegalStateException notLoaded) {
            return false;
        }
    }

    /** The daily spell this inventory shows, or {@code null} when none. */
    private static AbstractSpell daily() {
        final String id = ClientAtlas.dailySpell();
        // An empty id, an unknown id, and the registry's none spell all come back as null, so
        // callers only check null.
        if (id.isEmpty()) return null;
        final AbstractSpell spell = SpellRegistry.getSpell(id);
        return (spell == null || spell == SpellRegistry.none()) ? null : spell;
    }

    /**
     * Same pattern as enabled(), but an unreadable config counts as folded, the default state.
     */
    static boolean collapsed() {
        try {
            return ClientConfig.INVENTORY_COLLAPSED.get();
        } catch (final IllegalStateException notLoaded) {
            return true;
        }
    }

    /**
     * Row height used by the daily row in the folded box and the strip.
     */
    private static final int LINE = 11;

    private static int height() {
        // Folded: 16 + 9 + 9 + 4 = 38 px, or 50 px with a daily spell (plus LINE + 1 = 12).
        if (collapsed()) return PAD * 2 + 9 + 9 + 4 + (daily() != null ? LINE + 1 : 0);
        // Unfolded: the quick view plus DAILY_H when a daily spell exists; render() places that
        // row 3 px under the quick view.
        return PAD * 2 + StatsPanel.quickHeight() + (daily() != null ? DAILY_H : 0);
    }

    /**
     * Hit box of 12 by 11 px around the arrow glyph drawn at the right edge minus PAD minus 7. For
     * a box with right edge 324 it spans x 306 to 317.
     */
    private static boolean onArrow(final Rect2i r, final double mx, final double my) {
        return mx >= r.getX() + r.getWidth() - PAD - 10 && mx < r.getX() + r.getWidth() - PAD + 2
            && my >= r.getY() + PAD - 2 && my < r.getY() + PAD + 9;
    }

    /** Space kept free for the magnet toggle in the top row. */
    private static int magnetRoom() {
        // Reserved left of the arrow so right-aligned header text doesn't run under the magnet
        // toggle.
        return MagnetSwitch.shown() ? 14 : 0;
    }

    private static boolean onMagnet(final Rect2i r, final double mx, final double my) {
        // The toggle sits 14 px left of the arrow glyph. With right edge 324, ix is 295 and the 13
        // px square spans 293 to 305, ending just where the arrow's hit box starts at 306.
        final int ix = r.getX() + r.getWidth() - PAD - 7 - 14;
        final int iy = r.getY() + PAD;
        // shown() is part of the test, so a hidden toggle never takes a click.
        return MagnetSwitch.shown() && mx >= ix - 2 && mx < ix + 11 && my >= iy - 2 && my < iy + 11;
    }

    /**
     * Returns the toggle's tooltip only while hovered; null when hidden or not hovered. The
     * outline is gold on hover, else green when working() is true, else the line colour.
     */
    private static List<Component> drawMagnet(final GuiGraphics g, final Rect2i r, final int mouseX, final int mouseY) {
        if (!MagnetSwitch.shown()) return null;
        final int ix = r.getX() + r.getWidth() - PAD - 7 - 14;
        final int iy = r.getY() + PAD;
        final boolean hover = onMagnet(r, mouseX, mouseY);
        g.fill(ix - 2, iy - 2, ix + 11, iy + 11,
            hover ? BookTheme.selected() : 0xFF1E1528);
        g.renderOutline(ix - 2, iy - 2, 13, 13,
            hover ? BookTheme.gold() : MagnetSwitch.working() ? BookTheme.green() : BookTheme.line());
        MagnetSwitch.drawIcon(g, ix, iy);
        return hover ? MagnetSwitch.tooltip() : null;
    }

    /** Click both ▸ and the magnet toggle. */
    public static boolean click(final InventoryScreen screen, final double mx, final double my) {
        final Rect2i r = area(screen);
        if (r != null && onMagnet(r, mx, my)) {
            MagnetSwitch.toggle();
            return true;
        }
        if (r != null && onArrow(r, mx, my)) {
            // Flipping the flag changes height() and stripHeight(), so the next area() call may
            // move the panel, e.g. an unfolded strip too tall for the space above falls back to a
            // box.
            ClientConfig.INVENTORY_COLLAPSED.set(!collapsed());
            ClientConfig.INVENTORY_COLLAPSED.save();
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.2F));
            return true;
        }
        return false;
    }

    /**
     * Folded box: title, mana text and bar, then the daily row. Returns the daily row's tooltip
     * when hovered, else null.
     */
    private static List<Component> renderFolded(final GuiGraphics g, final Font font, final Player player,
                                                final Rect2i r, final int mouseX, final int mouseY) {
        final int x = r.getX() + PAD;
        final int w = r.getWidth() - PAD * 2;
        final int y = r.getY() + PAD;

        g.drawString(font, Component.translatable("spell_atlas.panel.title"),
            x, y, BookTheme.gold(), false);

        final Holder<Attribute> maxMana = StatsPanel.attribute("max_mana");
        // Max mana falls back to 0 when the attribute can't be resolved or the player lacks it;
        // the bar below then stays empty instead of dividing by zero.
        final double max = (maxMana != null && player.getAttribute(maxMana) != null)
            ? player.getAttributeValue(maxMana) : 0.0D;
        final int mana = ClientMagicData.getPlayerMana();
        final String manaText = StatsPanel.shortNumber(mana) + "/" + StatsPanel.shortNumber(max);
        // Right-aligned, left of the ▸ and the magnet toggle.
        g.drawString(font, manaText, x + w - font.width(manaText) - 12 - magnetRoom(), y, 0xFF8FD0FF, false);
        g.fill(x, y + 12, x + w, y + 15, BookTheme.slot());
        // Fill width is w times mana/max, capped at 1. Example: w 108, mana 50, max 200 gives 27
        // px; mana above max fills the bar.
        g.fill(x, y + 12, x + (int) (w * (max <= 0 ? 0.0D : Math.min(1.0D, mana / max))), y + 15,
            0xFF4F86E0);

        // The daily spell, below the bar.
        List<Component> tooltip = null;
        final AbstractSpell daily = daily();
        if (daily != null) {
            final int dy = y + 20;
            final boolean known = ClientAtlas.knows(daily.getSpellId());
            // An unknown spell's icon is drawn as a dark silhouette through the shader colour.
            if (!known) RenderSystem.setShaderColor(0.12F, 0.10F, 0.16F, 1.0F);
            g.blit(daily.getSpellIconResource(), x, dy, 10, 10, 0, 0, 16, 16, 16, 16);
            // Reset to white so later draws aren't tinted.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            final String mult = " x" + ClientAtlas.dailyMultiplier();
            String name = known ? daily.getDisplayName(player).getString() : "???";
            // The name is cut to what's left after the 13 px icon column and the multiplier, which
            // is drawn straight after it.
            name = font.plainSubstrByWidth(name, w - 13 - font.width(mult));
            g.drawString(font, name, x + 13, dy + 1, known ? BookTheme.text() : BookTheme.dim(), false);
            g.drawString(font, mult, x + 13 + font.width(name), dy + 1, BookTheme.gold(), false);
            // Hover area is the full inner width and one LINE tall from the icon's top.
            if (mouseX >= x && mouseX < x + w && mouseY >= dy && mouseY < dy + LINE) {
                tooltip = List.of(
                    Component.translatable("spell_atlas.daily.title").withStyle(ChatFormatting.GOLD),
                    Component.translatable("spell_atlas.daily.tip", ClientAtlas.dailyMultiplier())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return tooltip;
    }

    /**
     * The strip layout above the inventory. The tooltip is drawn outside the
     * panel's pose, which is pushed again afterwards for the caller to pop.
     */
    private static void renderStrip(final GuiGraphics g, final Font font, final Player player,
                                    final Rect2i r, final boolean folded, final int mouseX, final int mouseY) {
        final int x = r.getX() + PAD;
        final int w = r.getWidth() - PAD * 2;
        final int y = r.getY() + PAD;

        // The right bound stops 14 px plus the magnet room short of the inner edge, leaving the
        // top row's right end to the toggle and arrow.
        List<Component> tooltip = StatsPanel.renderStrip(g, font, player, x, y, w,
            x + w - 14 - magnetRoom(), !folded, mouseX, mouseY);

        final List<Component> magnetTip = drawMagnet(g, r, mouseX, mouseY);
        // Later hovers replace earlier tooltips: stats, then magnet, then arrow, then the daily
        // row.
        if (magnetTip != null) tooltip = magnetTip;

        final boolean arrowHover = onArrow(r, mouseX, mouseY);
        g.drawString(font, folded ? "▸" : "▾", r.getX() + r.getWidth() - PAD - 7,
            y, arrowHover ? BookTheme.gold() : BookTheme.dim(), false);
        if (arrowHover) tooltip = List.of(Component.translatable(
            folded ? "spell_atlas.panel.unfold" : "spell_atlas.panel.fold"));

        final AbstractSpell daily = daily();
        if (daily != null) {
            // The daily row is pinned to the bottom. Folded strip at y 10 with a daily spell:
            // height 38, so dy = 10 + 38 - 8 - 11 + 2 = 31, with the separator at 28.
            final int dy = r.getY() + r.getHeight() - PAD - LINE + 2;
            g.fill(x, dy - 3, x + w, dy - 2, BookTheme.line());
            final Component title = Component.translatable("spell_atlas.daily.title");
            g.drawString(font, title, x, dy, BookTheme.gold(), false);
            // Icon 5 px after the title; the name starts 13 px later and is cut so it stops 4 px
            // before the right-aligned multiplier.
            final int ix = x + font.width(title) + 5;
            final boolean known = ClientAtlas.knows(daily.getSpellId());
            if (!known) RenderSystem.setShaderColor(0.12F, 0.10F, 0.16F, 1.0F);
            g.blit(daily.getSpellIconResource(), ix, dy - 1, 10, 10, 0, 0, 16, 16, 16, 16);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            final String mult = "x" + ClientAtlas.dailyMultiplier();
            String name = known ? daily.getDisplayName(player).getString() : "???";
            name = font.plainSubstrByWidth(name, x + w - ix - 13 - font.width(mult) - 4);
            g.drawString(font, name, ix + 13, dy, known ? BookTheme.text() : BookTheme.dim(), false);
            g.drawString(font, mult, x + w - font.width(mult), dy, BookTheme.gold(), false);
            if (mouseX >= x && mouseX < x + w && mouseY >= dy - 1 && mouseY < dy + 10) {
                tooltip = new ArrayList<>(List.of(
                    Component.translatable("spell_atlas.daily.title").withStyle(ChatFormatting.GOLD),
                    known ? daily.getDisplayName(player).withStyle(SpellCard.rarity(daily).getChatFormatting())
                          : Component.translatable("spell_atlas.daily.unknown",
                                Names.school(daily.getSchoolType())),
                    Component.translatable("spell_atlas.daily.tip", ClientAtlas.dailyMultiplier())
                        .withStyle(ChatFormatting.GRAY)));
            }
        }

        // The re-push afterwards keeps render()'s single popPose balanced; without it that pop
        // would take one level too many.
        g.pose().popPose();
        if (tooltip != null) g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        g.pose().pushPose();
    }

    /**
     * Unreadable config hides the schools strip.
     */
    private static boolean schoolsOn() {
        try {
            return ClientConfig.INVENTORY_SCHOOLS.get();
        } catch (final IllegalStateException notLoaded) {
            return false;
        }
    }

    /**
     * Where the schools strip goes: below the inventory, when there's room.
     * Null hides it.
     */
    public static Rect2i bottomArea(final InventoryScreen screen) {
        // The schools strip also needs the stats panel enabled.
        if (!enabled() || !schoolsOn() || Minecraft.getInstance().player == null) return null;
        final int h = PAD * 2 + StatsPanel.schoolsHeight();
        final int y = screen.getGuiTop() + screen.getYSize() + 2;
        // Hidden unless it ends at least 2 px above the screen bottom. Example: guiTop 50, ySize
        // 166 gives y 218; with h 40 the screen must be at least 260 tall.
        if (y + h > screen.height - 2) return null;
        return new Rect2i(screen.getGuiLeft(), y, screen.getXSize(), h);
    }

    /** Painted the same way as the stats panel, raised in depth and with a balanced pose. */
    static void renderBottom(final InventoryScreen screen, final GuiGraphics g, final int mouseX, final int mouseY) {
        // Placement is recomputed each frame, as for the main panel.
        final Rect2i r = bottomArea(screen);
        final Player player = Minecraft.getInstance().player;
        if (r == null || player == null) return;

        final Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // The +200 depth puts the frame in front of anything drawn at lower depth; the tooltip is
        // drawn after the pop, outside it.
        g.pose().translate(0.0F, 0.0F, 200.0F);
        g.blitSprite(FRAME, r.getX(), r.getY(), r.getWidth(), r.getHeight());
        final List<Component> tooltip = StatsPanel.renderSchools(g, font, player,
            r.getX() + PAD, r.getY() + PAD, r.getWidth() - PAD * 2, mouseX, mouseY);
        g.pose().popPose();
        if (tooltip != null) g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }

    /** Height of the vanilla potion stack at its default 33px spacing. */
    private static int effectsHeight(final Player player) {
        // Steps are 33 px up to five effects; beyond that they shrink so the steps span at most
        // 132 px. Three effects give 33 * 2 + 36 = 102; seven give 132 / 6 = 22 per step, 22 * 6 +
        // 36 = 168.
        final int n = player.getActiveEffects().size();
        if (n == 0) return 0;
        final int step = (n > 5) ? 132 / (n - 1) : 33;
        return step * (n - 1) + 32 + 4;
    }

    private static int stripHeight() {
        // Base of 25 px; unfolded adds 4 plus 11 per strip row, and a daily spell adds 13 folded
        // or 15 unfolded. A folded strip with a daily spell is 38 px.
        int h = 25;
        if (!collapsed()) h += 4 + StatsPanel.STRIP_ROWS * 11;
        if (daily() != null) h += collapsed() ? 13 : 15;
        return h;
    }

    /**
     * Strips take the inventory's width and boxes are always W wide.
     */
    private static boolean strip(final Rect2i r) {
        return r.getWidth() != W;
    }

    /**
     * Where the panel goes: a strip above the inventory when it fits, else a
     * box on the right below the potion stack, else one on the left when the
     * recipe book is closed. Null when nothing fits.
     */
    public static Rect2i area(final InventoryScreen screen) {
        final Player player = Minecraft.getInstance().player;
        if (!enabled() || player == null) return null;

        // Preferred: a strip above the inventory.
        final int sh = stripHeight();
        // 2 px above the inventory, and it must keep 2 px from the screen top. Example: guiTop 60
        // and height 38 give sy 20, so the strip fits.
        final int sy = screen.getGuiTop() - sh - 2;
        if (sy >= 2) return new Rect2i(screen.getGuiLeft(), sy, screen.getXSize(), sh);

        final int h = height();
        // 14 px right of the inventory, pushed down by the effect stack's height; the box must
        // keep 2 px from the screen's right and bottom edges.
        final int x = screen.getGuiLeft() + screen.getXSize() + 14;
        final int y = screen.getGuiTop() + effectsHeight(player);
        if (x + W <= screen.width - 2 && y + h <= screen.height - 2) return new Rect2i(x, y, W, h);

        // The left side is only used while the recipe book is closed.
        final boolean bookOpen = screen.getRecipeBookComponent() != null && screen.getRecipeBookComponent().isVisible();
        // 4 px left of the inventory, top-aligned with it, and at least 2 px from the screen's
        // left edge.
        final int lx = screen.getGuiLeft() - W - 4;
        if (!bookOpen && lx >= 2 && screen.getGuiTop() + h <= screen.height - 2) {
            return new Rect2i(lx, screen.getGuiTop(), W, h);
        }
        return null;
    }

    static void render(final InventoryScreen screen, final GuiGraphics g, final int mouseX, final int mouseY) {
        final Rect2i r = area(screen);
        final Player player = Minecraft.getInstance().player;
        if (r == null || player == null) return;

        final Font font = Minecraft.getInstance().font;
        // The strip path and the box path each pop this pose exactly once.
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 200.0F);
        g.blitSprite(FRAME, r.getX(), r.getY(), r.getWidth(), r.getHeight());

        final boolean folded = collapsed();
        // The strip path draws its own magnet, arrow, daily row and tooltip, then returns.
        if (strip(r)) {
            renderStrip(g, font, player, r, folded, mouseX, mouseY);
            g.pose().popPose();
            return;
        }

        // The unfolded quick view starts 4 px further out on each side than the padding, matching
        // the separator drawn below it.
        List<Component> tooltip = folded
            ? renderFolded(g, font, player, r, mouseX, mouseY)
            : StatsPanel.renderQuick(g, font, player,
                r.getX() + PAD - 4, r.getY() + PAD, r.getWidth() - PAD * 2 + 8, mouseX, mouseY);

        // Folded or not, the ▸ rides the top row.
        final List<Component> magnetTip = drawMagnet(g, r, mouseX, mouseY);
        if (magnetTip != null) tooltip = magnetTip;

        final boolean arrowHover = onArrow(r, mouseX, mouseY);
        g.drawString(font, folded ? "▸" : "▾", r.getX() + r.getWidth() - PAD - 7,
            r.getY() + PAD, arrowHover ? BookTheme.gold() : BookTheme.dim(), false);
        // Same precedence as the strip: content, then magnet, then arrow, then the daily row.
        if (arrowHover) tooltip = List.of(Component.translatable(
            folded ? "spell_atlas.panel.unfold" : "spell_atlas.panel.fold"));

        // The folded box already drew its daily row in renderFolded, so only the unfolded box
        // draws it here.
        final AbstractSpell daily = folded ? null : daily();
        if (daily != null) {
            int y = r.getY() + PAD + StatsPanel.quickHeight() + 3;
            final int x = r.getX() + PAD;
            g.fill(x - 4, y - 3, r.getX() + r.getWidth() - PAD + 4, y - 2, BookTheme.line());

            g.drawString(font, Component.translatable("spell_atlas.daily.title"), x, y, BookTheme.gold(), false);
            final boolean known = ClientAtlas.knows(daily.getSpellId());
            if (!known) RenderSystem.setShaderColor(0.12F, 0.10F, 0.16F, 1.0F);
            g.blit(daily.getSpellIconResource(), x, y + 10, 10, 10, 0, 0, 16, 16, 16, 16);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            // The number is the point of this row: never let the name's
            // width clip it away.
            final String mult = " x" + ClientAtlas.dailyMultiplier();
            // With W at 124 this leaves 95 px, less the multiplier's width, for the name.
            final int room = r.getWidth() - PAD * 2 - 13 - font.width(mult);
            String name = known ? daily.getDisplayName(player).getString() : "???";
            name = font.plainSubstrByWidth(name, room);
            g.drawString(font, name, x + 13, y + 11, known ? BookTheme.text() : BookTheme.dim(), false);
            g.drawString(font, mult, x + 13 + font.width(name), y + 11, BookTheme.gold(), false);

            // Hover covers the title and name lines, 21 px tall, up to the inner right edge.
            if (mouseX >= x && mouseX < r.getX() + r.getWidth() - PAD && mouseY >= y && mouseY < y + 21) {
                tooltip = new ArrayList<>(List.of(
                    Component.translatable("spell_atlas.daily.title").withStyle(ChatFormatting.GOLD),
                    known ? daily.getDisplayName(player).withStyle(SpellCard.rarity(daily).getChatFormatting())
                          : Component.translatable("spell_atlas.daily.unknown",
                                Names.school(daily.getSchoolType())),
                    Component.translatable("spell_atlas.daily.tip", ClientAtlas.dailyMultiplier())
                        .withStyle(ChatFormatting.GRAY)));
            }
        }
        // Popping first draws the tooltip outside the +200 depth translation.
        g.pose().popPose();
        if (tooltip != null) g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }
}
