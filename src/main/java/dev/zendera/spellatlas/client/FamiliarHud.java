package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.SchoolFamiliar;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.lang.ref.WeakReference;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * A small HUD marker for your familiar's school and tier, drawn beside the hotbar.
 *
 * <p>Client-side and read-only: this module never asks the server anything, it scans the rendered
 * entity list for the one familiar (if any) whose owner is you.
 */
@EventBusSubscriber(modid = "spell_atlas", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FamiliarHud {
    private FamiliarHud() {
    }

    // The entity list is rescanned at most once a second; the familiar found is kept by weak
    // reference in between.
    private static WeakReference<SchoolFamiliar> cached = new WeakReference<>(null);
    private static long lastScan;

    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.FOOD_LEVEL,
                ResourceLocation.fromNamespaceAndPath("spell_atlas", "familiar_hud"),
                FamiliarHud::render);
    }

    private static SchoolFamiliar find(Minecraft mc) {
        SchoolFamiliar current = cached.get();
        // The cached familiar is only reused while it is alive and in the current level. After a
        // level change the list is scanned again.
        if (current != null && !current.isRemoved() && current.level() == mc.level) {
            return current;
        }
        long now = Util.getMillis();
        // Between scans this returns null even if a familiar exists, so the marker can be missing
        // for up to a second after the cache empties.
        if (now - lastScan < 1000) return null;
        lastScan = now;
        // No lookup by owner in the entity table, so one pass over what's rendered.
        for (Entity e : mc.level.entitiesForRendering()) {
            // A null owner id never matches, because the call is made on your own UUID.
            if (e instanceof SchoolFamiliar f && mc.player.getUUID().equals(f.ownerId())) {
                cached = new WeakReference<>(f);
                return f;
            }
        }
        return null;
    }

    private static void render(GuiGraphics g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Same conditions under which the food bar is drawn.
        if (mc.options.hideGui || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) return;

        SchoolFamiliar familiar = find(mc);
        if (familiar == null) return;

        // A malformed school id gives a null school. The purple default color is then used, and
        // schoolIcon receives null.
        ResourceLocation rl = ResourceLocation.tryParse(familiar.school());
        SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
        int color = 0xB050FF;
        if (school != null && school.getDisplayName().getStyle().getColor() != null) {
            color = school.getDisplayName().getStyle().getColor().getValue();
        }

        int manaRowY = ManaHud.rowY(g.guiHeight());
        boolean aboveHunger = manaRowY != Integer.MIN_VALUE && manaRowY < g.guiHeight() - 39;

        // 91 is half the hotbar's width, so the marker sits 6 pixels right of the hotbar.
        int x = g.guiWidth() / 2 + 91 + 6;
        int y = g.guiHeight() - 19;

        float flash = familiar.flashAmount(delta.getGameTimeDeltaPartialTick(false));
        float pulse = 0.5F + 0.5F * (float) Math.sin(Util.getMillis() / 400.0);
        // The alpha pulses between 96 and 144, about every 2.5 seconds (2π × 400 ms). The color
        // carries no alpha bits of its own.
        int bg = ((int) (96 + 48 * pulse) << 24) | color;
        g.fill(x, y, x + 14, y + 14, bg);
        g.renderOutline(x, y, 14, 14, 0xFF000000 | color);
        if (flash > 0) {
            // At a full flash the white overlay reaches alpha 192. It is one pixel larger than the
            // box on every side.
            g.fill(x - 1, y - 1, x + 15, y + 15, ((int) (192 * flash) << 24) | 0xFFFFFF);
        }

        g.pose().pushPose();
        g.pose().translate(x + 1, y + 1, 0);
        g.pose().scale(0.75F, 0.75F, 1.0F);
        g.renderItem(AtlasScreen.schoolIcon(school), 0, 0);
        g.pose().popPose();

        String tier = Mastery.roman(familiar.tier());
        g.pose().pushPose();
        // Raised above the item icon, so the numeral draws over it.
        g.pose().translate(0, 0, 200);
        // Four dark copies offset by one pixel give the tier numeral an outline.
        int tx = x + 15 - mc.font.width(tier);
        int ty = y + 8;
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            g.drawString(mc.font, tier, tx + d[0], ty + d[1], 0xFF000000, false);
        }
        g.drawString(mc.font, tier, tx, ty, 0xFFFFE8A0, false);
        g.pose().popPose();
    }
}
