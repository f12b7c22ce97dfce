/*
 * Shared static state links the two entry points: flash stores a colour, a strength and a start
 * time, and render, hooked in as a GUI layer by onLayers, recomputes the alpha from elapsed time
 * each frame. A new flash overwrites the previous one and restarts the envelope.
 */
package dev.zendera.spellatlas.client.fx;

import dev.zendera.spellatlas.ClientConfig;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * A brief coloured rim flash drawn as a GUI layer below the hotbar.
 */
@EventBusSubscriber(modid = "spell_atlas", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Vignette {
    private static final long IN = 150, TOTAL = 2200;
    private static int colour;
    private static float strength;
    /**
     * Starting a whole duration in the past makes render see an expired flash until flash is first
     * called.
     */
    private static long start = -TOTAL;

    private Vignette() {}

    /** Start (or restart) the flash, if enabled in the client config. */
    public static void flash(int rgb, float s) {
        // A config read that throws IllegalStateException counts as disabled.
        try {
            if (!ClientConfig.VIGNETTE.get()) return;
        } catch (IllegalStateException ignored) { return; }
        colour = rgb & 0xFFFFFF;
        // Clamped to 0.1..1.
        strength = Math.max(0.1f, Math.min(1f, s));
        start = Util.getMillis();
    }

    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent e) {
        e.registerBelow(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("spell_atlas", "vignette"), Vignette::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        long age = Util.getMillis() - start;
        if (age >= TOTAL) return;
        // k rises linearly to 1 over 150 ms, then falls to 0 at 2200 ms; at age 75 or 1175, k is
        // 0.5.
        float k = age < IN ? age / (float) IN : 1f - (age - IN) / (float) (TOTAL - IN);
        // Squared envelope: strength 1, k 0.5 gives alpha 36.
        int edge = (int) (strength * 0x90 * k * k);
        if (edge <= 0x02) return;
        int w = g.guiWidth(), h = g.guiHeight();
        int depth = Math.max(24, Math.min(w, h) / 4);
        int solid = (edge << 24) | colour, clear = colour;
        // Top and bottom gradients, then stepped fading bands on the left and right.
        g.fillGradient(0, 0, w, depth, solid, clear);
        g.fillGradient(0, h - depth, w, h, clear, solid);
        int steps = 24;
        for (int i = 0; i < steps; i++) {
            // i 12 of 24 gives half the edge alpha.
            int a = (int) (edge * (1f - (float) i / steps));
            int x0 = depth * i / steps, x1 = depth * (i + 1) / steps;
            g.fill(x0, 0, x1, h, (a << 24) | colour);
            g.fill(w - x1, 0, w - x0, h, (a << 24) | colour);
        }
    }
}
