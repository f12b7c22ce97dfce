/*
 * Draws a short-lived mastery toast as a GUI layer above all others. onCast stores the spell id,
 * cast count and start time in static fields, and render reads them every frame: the toast stays
 * opaque for 2500 ms, fades over the last 500 ms, and is not drawn after 3000 ms, when the config
 * is off or unloaded, or when no thresholds are known. Rank, next threshold and the bar's starting
 * count come from Mastery using ClientAtlas thresholds. The toast widens to fit its text, and its
 * anchor comes from the config.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.Mastery;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Mastery toast: spell icon and name, casts toward the next rank, rank and
 * school, and a progress bar. Shown for a few seconds after a cast, then fades;
 * the position comes from the config.
 */
@EventBusSubscriber(modid = "spell_atlas", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MasteryHud {
    private MasteryHud() {
    }

    private static final int W = 128;
    /**
     * Base height of one text line; render adds 11 for the rank and school line, giving 30.
     */
    private static final int H = 19;
    private static final long SHOW_MS = 3000;
    private static final long FADE_MS = 500;

    /**
     * render draws nothing while this is null; after that, only the age check hides the toast.
     */
    private static String spell; // null = hidden
    private static int casts;
    private static long shownAt;

    private static final int BG = 0xE6131313; // translucent near-black
    private static final int FRAME_TOP = 0xFF383838; // grey top edge
    // slightly darker bottom edge
    private static final int FRAME_BOTTOM = 0xFF242424;
    private static final int SCHOOL_BLUE = 0xFF5555FF;

    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("spell_atlas", "mastery"), MasteryHud::render);
    }

    /**
     * Show (or refresh) the toast.
     */
    static void onCast(String id, int count) {
        // A new call overwrites the previous toast and restarts its 3000 ms timer.
        spell = id;
        casts = count;
        shownAt = Util.getMillis();
    }

    /**
     * Scales only the alpha byte and keeps RGB; e.g. BG (alpha 0xE6 = 230) at a = 0.5 gives (int)
     * 115 = 0x73, so 0x73131313.
     */
    private static int withAlpha(int argb, float a) {return ((int) (((argb >>> 24) & 0xFF) * a)) << 24 | (argb & 0xFFFFFF);}

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (spell == null || mc.player == null || mc.options.hideGui)
            return;
        long age = Util.getMillis() - shownAt;
        List<Integer> th = ClientAtlas.thresholds();
        boolean on;
        try {
            on = ClientConfig.MASTERY_HUD.get();
        } catch (IllegalStateException early) {
            on = false;
        } // config not loaded yet
        if (!on || age > SHOW_MS || th.isEmpty()) return;
        // Example: at age 2750 ms, alpha = 1 - (2750 - 2500) / 500 = 0.5.
        float alpha = age < SHOW_MS - FADE_MS ? 1f : 1f - (age - (SHOW_MS - FADE_MS)) / (float) FADE_MS;
        // Alpha falls below 0.1 after about 2950 ms, so the last moments of the fade are skipped.
        if (alpha < 0.1f) return;

        AbstractSpell abs = SpellRegistry.getSpell(spell);
        // The registry's placeholder spell has no icon or name worth showing.
        if (abs == null || abs == SpellRegistry.none()) return;
        Font f = mc.font;
        int rank = Mastery.rank(casts, th);
        int next = Mastery.next(casts, th);
        int base = Mastery.previous(casts, th); // where the bar starts filling
        String name = abs.getDisplayName(mc.player).getString();
        String tally = next < 0 ? "" : casts + " / " + next;
        Component status = rank > 0
                ? Component.translatable("spell_atlas.mastery.rank", Mastery.roman(rank))
                : Component.translatable("spell_atlas.hud.no_rank");
        if (next < 0) status = Component.translatable("spell_atlas.hud.max", Mastery.roman(rank));
        Component school = Names.school(abs.getSchoolType()).copy().withStyle(ChatFormatting.ITALIC);

        int textW = f.width(name) + (tally.isEmpty() ? 0 : 10 + f.width(tally));
        int lineW = f.width(status) + f.width(" · ") + f.width(school);
        // The 25 matches the icon column before the text (tx = x + 25) and the 5 is right padding;
        // e.g. text widths of 90 give 120, and short text still gets 110.
        int w = Math.max(110, Math.max(textW, lineW) + 25 + 5); // minimum width, grown if long
        int h = H + 11; // an extra line for status + school
        int sw = g.guiWidth(), sh = g.guiHeight();
        int x, y;
        switch (ClientConfig.MASTERY_HUD_POSITION.get()) {
            case TOP_LEFT -> {x = 4; y = 4;}
            case TOP_RIGHT -> {x = sw - w - 4; y = 4;}
            case TOP_CENTER -> {x = (sw - w) / 2; y = 24;}
            // Bottom centre, 96 pixels above the screen's lower edge.
            default -> {x = (sw - w) / 2; y = sh - 96;} // above the hotbar
        }

        // frame: dark fill, lighter top edge, darker bottom edge, gradient sides
        int bg = withAlpha(BG, alpha), ft = withAlpha(FRAME_TOP, alpha), fb = withAlpha(FRAME_BOTTOM, alpha);
        g.fill(x + 1, y, x + w - 1, y + h, bg); // fill + 1px trim on the short sides
        // These side strips skip the top and bottom rows, so the four corner pixels stay empty.
        g.fill(x, y + 1, x + 1, y + h - 1, bg);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, bg);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, ft);  // top edge
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, fb); // bottom edge
        g.fillGradient(x + 1, y + 2, x + 2, y + h - 2, ft, fb);  // and down both sides
        g.fillGradient(x + w - 2, y + 2, x + w - 1, y + h - 2, ft, fb);

        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        g.blit(abs.getSpellIconResource(), x + 5, y + 6, 16, 16, 0, 0, 16, 16, 16, 16);
        RenderSystem.setShaderColor(1, 1, 1, 1);

        int tx = x + 25;
        g.drawString(f, name, tx, y + 5, withAlpha(0xFFFFFFFF, alpha), true);
        if (!tally.isEmpty())
            g.drawString(f, tally, x + w - 6 - f.width(tally), y + 5, withAlpha(0xFFA8A8A8, alpha), true);
        // second line: rank · school
        int cx = g.drawString(f, status, tx, y + 15, withAlpha(0xFFFFC94A, alpha), true); // gold
        cx = g.drawString(f, " · ", cx, y + 15, withAlpha(0xFF6E6E6E, alpha), true);
        g.drawString(f, school, cx, y + 15, withAlpha(SCHOOL_BLUE, alpha), true);

        // progress bar to the next rank (full at max rank)
        float part = next < 0 ? 1f : Mth.clamp((casts - base) / (float) Math.max(1, next - base), 0f, 1f);
        int barX = tx, barW = x + w - 6 - tx, barY = y + h - 5;
        g.fill(barX, barY, barX + barW, barY + 2, withAlpha(0xFF2A2A2A, alpha));
        // Example: a 100-pixel bar at 0.4 fills 40 pixels; an empty fill draws no gradient.
        int fill = Math.round(barW * part);
        if (fill > 0) g.fillGradient(barX, barY, barX + fill, barY + 2, withAlpha(0xFFFFD86A, alpha), withAlpha(0xFFD99A1E, alpha));
    }
}
