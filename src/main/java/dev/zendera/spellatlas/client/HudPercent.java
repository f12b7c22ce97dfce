package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.ClientConfig;

import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Optional percentage readouts beside the health and mana bars: health just left of the health
 * bar, mana just right of the mana bar, following the mana bar's row and shift.
 *
 * <p>Both draw only over the survival HUD. The mana reading draws only when the mana bar is not off
 * and the player has a max mana attribute. Both values are clamped to 100% and each is drawn with a
 * dark outline for legibility.
 */
@EventBusSubscriber(modid = "spell_atlas", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HudPercent {
    private HudPercent() {
    }

    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent event) {
        // Registered above the vanilla health layer so the text draws over the hearts.
        event.registerAbove(VanillaGuiLayers.PLAYER_HEALTH,
                ResourceLocation.fromNamespaceAndPath("spell_atlas", "hud_percent"), HudPercent::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // canHurtPlayer is false in creative and spectator, which have no health bar.
        if (player == null || mc.options.hideGui || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) {
            return; // only over the live survival HUD; creative/spectator have no bars
        }
        ClientConfig.ManaBarMode manaBar;
        // The config values throw IllegalStateException until the config is loaded; that frame is
        // skipped.
        try {
            if (!ClientConfig.HUD_PERCENT.get()) {
                return;
            }
            manaBar = ClientConfig.MANA_BAR.get();
        } catch (IllegalStateException e) {
            return; // config still loading
        }

        Font font = mc.font;
        int cx = g.guiWidth() / 2;
        // These match the vanilla health row: 39 px up from the bottom, with bars 182 px wide
        // centred on cx.
        int row = g.guiHeight() - 39;
        float maxHp = player.getMaxHealth();
        if (maxHp > 0) {
            // Clamped so the reading cannot go past 100%.
            String hp = Math.round(Math.min(1f, player.getHealth() / maxHp) * 100f) + "%";
            // Right-aligned 4 px left of the bar; cx 240 and a 24 px string give x 121.
            outlined(g, font, hp, cx - 91 - 4 - font.width(hp), row + 1, 0xFFFF6B6B);
        }
        // Null when the attribute is not registered; the mana reading is then skipped.
        Holder<Attribute> maxMana = StatsPanel.attribute("max_mana");
        if (manaBar != ClientConfig.ManaBarMode.OFF && maxMana != null && player.getAttribute(maxMana) != null) {
            double max = player.getAttributeValue(maxMana);
            if (max > 0) {
                // Mana above the maximum reads 100%; 150 of 100 gives 100%.
                String mana = Math.round(Math.min(1.0, ClientMagicData.getPlayerMana() / max) * 100.0) + "%";
                // Follows the mana bar's row and horizontal shift.
                int manaY = ManaHud.rowY(g.guiHeight());
                // Starts 4 px right of the bar's right edge (cx + 91), moved by the same shift as
                // the mana bar.
                outlined(g, font, mana, cx + 91 + 4 + ManaHud.rowShiftX(), manaY + 1, 0xFF8FD0FF);
            }
        }
    }

    // A dark outline (four offsets) so the readout stands out against the hearts/armour behind it.
    private static void outlined(GuiGraphics g, Font font, String text, int x, int y, int colour) {
        // The four black copies go first so the coloured text drawn last sits on top.
        for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            g.drawString(font, text, x + o[0], y + o[1], 0xFF000000, false);
        }
        g.drawString(font, text, x, y, colour, false);
    }
}
