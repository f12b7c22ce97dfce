package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.ClientConfig;

import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The mana bar: a row of ten orbs (twenty half steps) drawn above the vanilla
 * food layer, optionally with a "current/max" readout. While the bar is on,
 * Iron's own mana overlay is hidden (via RenderGuiLayerEvent.Pre).
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class ManaHud {
    private ManaHud() {
    }

    private static ResourceLocation sprite(String n) {return ResourceLocation.fromNamespaceAndPath("spell_atlas", n);}

    // orb sprites
    private static final ResourceLocation EMPTY = sprite("mana_orb_empty");
    private static final ResourceLocation HALF = sprite("mana_orb_half");
    private static final ResourceLocation FULL = sprite("mana_orb_full");
    /** Iron's Spellbooks mana overlay, hidden while this bar is on */
    private static final ResourceLocation IRONS_BAR = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "mana_overlay");

    // ---- whether the vanilla food row was drawn in the last frame, tracked
    // through the frame and layer events. Starts true.
    private static boolean hungerShown = true;
    private static boolean hungerThisFrame;

    /** Fade-out for the auto-hide: held for HIDE_AFTER, then fades over FADE. */
    private static final long HIDE_AFTER_MS = 4000;
    private static final long FADE_MS = 700;


    @SubscribeEvent
    public static void onFrame(RenderGuiEvent.Pre event) {hungerThisFrame = false;}

    @SubscribeEvent
    public static void onLayerDrawn(RenderGuiLayerEvent.Post event) {
        if (event.getName().equals(VanillaGuiLayers.FOOD_LEVEL)) hungerThisFrame = true;
    }

    /**
     * The food row's state is committed only at frame end, so rowY always sees the previous
     * frame's result. If FOOD_LEVEL did not draw this frame, the Pre reset leaves it false.
     */
    @SubscribeEvent
    public static void onFrameEnd(RenderGuiEvent.Post event) {hungerShown = hungerThisFrame;}

    /**
     * Top edge of the row, or Integer.MIN_VALUE when the bar is off or the
     * config isn't loaded yet.
     */
    public static int rowY(int guiH) {
        ClientConfig.ManaBarMode mode;
        int dy;
        try {
            mode = ClientConfig.MANA_BAR.get();
            dy = ClientConfig.MANA_BAR_Y.get();
        } catch (IllegalStateException early) {return Integer.MIN_VALUE;}
        if (mode == ClientConfig.ManaBarMode.OFF) return Integer.MIN_VALUE;
        boolean shift = switch (mode) {
            case ABOVE_HUNGER -> true;       // always one row above hunger
            case HUNGER_ROW -> false;        // on the hunger row itself
            default -> hungerShown           // AUTO: above hunger when the food
                    // row shows or while riding a living mount
                    || (Minecraft.getInstance().player != null
                    && Minecraft.getInstance().player.getVehicle() instanceof LivingEntity);
        };
        // The row sits 39 px above the bottom edge, where vanilla draws the health and food row.
        // AUTO or ABOVE_HUNGER lifts it 10 px more. With a 240 px tall GUI that gives 201, or 191
        // when shifted, before mana_bar_y is added.
        int y = guiH - 39 - (shift ? 10 : 0);
        return y + dy;
    }

    /** Horizontal shift of the row (mana_bar_x). */
    public static int rowShiftX() { // config not loaded yet -> no offset
        try {return ClientConfig.MANA_BAR_X.get();} catch (IllegalStateException early) {return 0;}
    }

    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(IRONS_BAR))
            return;
        try {
            if (ClientConfig.MANA_BAR.get() != ClientConfig.ManaBarMode.OFF) event.setCanceled(true);
        } catch (IllegalStateException ignored) {
        } // config not loaded yet: leave Iron's bar alone
    }

    /** Our row, drawn above the vanilla food layer */
    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, sprite("mana_bar"), ManaHud::render);
    }

    // ---- auto-hide: show on change, hold, then fade out while mana is full.

    private static int lastMana = -1;
    private static long changedAt;

    /**
     * Alpha multiplier for the bar this frame. Any change of mana snaps to
     * full; with auto-hide on and mana full it fades out after the hold.
     * Always 1 otherwise.
     */
    private static float hideAlpha(int mana, boolean full) {
        long now = Util.getMillis();
        // Change tracking runs before the config check, so the timestamp stays current while
        // auto-hide is off.
        if (mana != lastMana) {
            lastMana = mana;
            changedAt = now;
        }
        if (!ClientConfig.MANA_AUTO_HIDE.get() || !full) return 1f;
        // This is the time past the 4000 ms hold, and the fade is linear over 700 ms. 4350 ms
        // after the last change gives 350, so alpha 0.5. From 4700 ms on it is 0.
        long idle = now - changedAt - HIDE_AFTER_MS;
        if (idle <= 0) return 1f;
        return Math.max(0f, 1f - idle / (float) FADE_MS);
    }

    // max mana comes from the attribute the stats panel resolves
    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        // Nothing is drawn when the game mode cannot hurt the player.
        if (p == null || mc.options.hideGui || mc.gameMode == null
                || !mc.gameMode.canHurtPlayer()) return;
        ClientConfig.ManaBarMode mode;
        boolean numbers;
        try {
            mode = ClientConfig.MANA_BAR.get();
            numbers = ClientConfig.MANA_NUMBERS.get();
        } catch (IllegalStateException early) {return;}
        Holder<Attribute> maxMana = StatsPanel.attribute("max_mana");
        if (mode == ClientConfig.ManaBarMode.OFF
                || maxMana == null || p.getAttribute(maxMana) == null) return;
        double max = p.getAttributeValue(maxMana);
        if (max <= 0) return;
        int m = ClientMagicData.getPlayerMana();

        float alpha = hideAlpha(m, m >= max);
        if (alpha <= 0.01f) return;

        int right = g.guiWidth() / 2 + 91 + rowShiftX(); // right edge of the hotbar
        int y = rowY(g.guiHeight());
        // Mana is split into twenty half-orb units, rounded up so any mana shows at least a half
        // orb. 37 of 100 mana gives 7.4, so 8 units, which is four full orbs. The clamp caps mana
        // above max at 20.
        int units = Mth.clamp((int) Math.ceil(m / max * 20), 0, 20);

        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        for (int i = 0; i < 10; i++) { // 10 orbs, two units each, filling from the right
            // Orbs are 9 px wide on an 8 px pitch, so neighbours overlap by 1 px. Orb 0 ends at
            // the right edge. Orb i is full from 2i+2 units and half at 2i+1.
            int x = right - i * 8 - 9;
            g.blitSprite(EMPTY, x, y, 9, 9);
            if (units >= i * 2 + 2) g.blitSprite(FULL, x, y, 9, 9);
            else if (units == i * 2 + 1) g.blitSprite(HALF, x, y, 9, 9);
        }
        // Restore the shader colour so later layers are not drawn with this alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        if (numbers) {
            int ty = y - 9;
            // With air below maximum or on a living mount, the text moves up one more 10 px row.
            if (p.getAirSupply() < p.getMaxAirSupply() || p.getVehicle() instanceof LivingEntity)
                ty -= 10;
            Font f = mc.font;
            String text = m + "/" + (int) max;
            int tx = right - f.width(text);
            // Four black copies offset by 1 px form the outline under the coloured text.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                g.drawString(f, text, tx + d[0], ty + d[1], 0xFF000000, false);
            g.drawString(f, text, tx, ty, 0xFF8FD0FF, false); // light blue over a black outline
        }
    }
}
