// Stand-in for Minecraft's client (net.minecraft.client.gui), not served by any registry: the in-game HUD: its layers (the vanilla ones drawn plainly), chat, action bar and titles.
package net.minecraft.client.gui;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final GuiLayerManager layers = new GuiLayerManager();
    private int tickCount;
    @Nullable
    private Component overlayMessageString;
    private int overlayMessageTime;
    @Nullable
    private Component title;
    @Nullable
    private Component subtitle;
    private int titleTime;
    private int titleFadeInTime = 10;
    private int titleStayTime = 70;
    private int titleFadeOutTime = 20;

    /** The vanilla layers in the game's order, then RegisterGuiLayersEvent on the mod buses. */
    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        // Layers given an empty lambda draw nothing in this stub, unlike the game, where they
        // paint armor, air, effects, the boss bar, the debug screen and the rest.
        this.layers.add(VanillaGuiLayers.CAMERA_OVERLAYS, (g, d) -> {})
                .add(VanillaGuiLayers.CROSSHAIR, this::renderCrosshair)
                .add(VanillaGuiLayers.HOTBAR, this::renderHotbar)
                .add(VanillaGuiLayers.JUMP_METER, (g, d) -> {})
                .add(VanillaGuiLayers.EXPERIENCE_BAR, this::renderExperienceBar)
                .add(VanillaGuiLayers.PLAYER_HEALTH, this::renderHealth)
                .add(VanillaGuiLayers.ARMOR_LEVEL, (g, d) -> {})
                .add(VanillaGuiLayers.FOOD_LEVEL, this::renderFood)
                .add(VanillaGuiLayers.VEHICLE_HEALTH, (g, d) -> {})
                .add(VanillaGuiLayers.AIR_LEVEL, (g, d) -> {})
                .add(VanillaGuiLayers.SELECTED_ITEM_NAME, (g, d) -> {})
                .add(VanillaGuiLayers.SPECTATOR_TOOLTIP, (g, d) -> {})
                .add(VanillaGuiLayers.EXPERIENCE_LEVEL, (g, d) -> {})
                .add(VanillaGuiLayers.EFFECTS, (g, d) -> {})
                .add(VanillaGuiLayers.BOSS_OVERLAY, (g, d) -> {})
                .add(VanillaGuiLayers.SLEEP_OVERLAY, (g, d) -> {})
                .add(VanillaGuiLayers.DEMO_OVERLAY, (g, d) -> {})
                .add(VanillaGuiLayers.DEBUG_OVERLAY, (g, d) -> {})
                .add(VanillaGuiLayers.SCOREBOARD_SIDEBAR, (g, d) -> {})
                .add(VanillaGuiLayers.OVERLAY_MESSAGE, this::renderOverlayMessage)
                .add(VanillaGuiLayers.TITLE, this::renderTitle)
                .add(VanillaGuiLayers.CHAT, this::renderChat)
                .add(VanillaGuiLayers.TAB_LIST, (g, d) -> {})
                .add(VanillaGuiLayers.SUBTITLE_OVERLAY, (g, d) -> {})
                .add(VanillaGuiLayers.SAVING_INDICATOR, (g, d) -> {});
        ModLoader.postEvent(new RegisterGuiLayersEvent(this.layers.layers()));
    }

    /** RenderGuiEvent.Pre, every layer (each between RenderGuiLayerEvent.Pre and Post), RenderGuiEvent.Post. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        this.layers.render(guiGraphics, deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    public void tick() {
        this.tickCount++;
        if (this.overlayMessageTime > 0) {
            this.overlayMessageTime--;
        }
        if (this.titleTime > 0 && --this.titleTime <= 0) {
            this.title = null;
            this.subtitle = null;
        }
    }

    public int getGuiTicks() {
        return this.tickCount;
    }

    public ChatComponent getChat() {
        return this.chat;
    }

    /**
     * animateColor is ignored here; the game uses it to cycle the action-bar text through colors.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
    }

    /** The last action-bar message (the start prints it), or null. */
    @Nullable
    public Component overlayMessage() {
        return this.overlayMessageString;
    }

    public void setTitle(Component title) {
        this.title = title;
        this.titleTime = this.titleFadeInTime + this.titleStayTime + this.titleFadeOutTime;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        if (fadeIn >= 0) {
            this.titleFadeInTime = fadeIn;
        }
        if (stay >= 0) {
            this.titleStayTime = stay;
        }
        if (fadeOut >= 0) {
            this.titleFadeOutTime = fadeOut;
        }
        if (this.titleTime > 0) {
            this.titleTime = this.titleFadeInTime + this.titleStayTime + this.titleFadeOutTime;
        }
    }

    public void clear() {
        this.title = null;
        this.subtitle = null;
        this.titleTime = 0;
    }

    // ---- the vanilla layers, drawn plainly -----------------------------------------------------

    private boolean hidden() {
        return this.minecraft.options.hideGui || this.minecraft.player == null;
    }

    private boolean survival() {
        return this.minecraft.gameMode != null && this.minecraft.gameMode.canHurtPlayer();
    }

    private void renderCrosshair(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden()) {
            return;
        }
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        g.fill(cx - 4, cy, cx + 5, cy + 1, 0xC0FFFFFF);
        g.fill(cx, cy - 4, cx + 1, cy + 5, 0xC0FFFFFF);
    }

    private void renderHotbar(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden()) {
            return;
        }
        LocalPlayer player = this.minecraft.player;
        int x = g.guiWidth() / 2 - 91;
        int y = g.guiHeight() - 22;
        g.blitSprite(ResourceLocation.withDefaultNamespace("hud/hotbar"), x, y, 182, 22);
        // No highlight marks the selected slot and no offhand slot is drawn, unlike the game.
        for (int i = 0; i < 9; i++) {
            int sx = x + 3 + i * 20;
            g.renderItem(player.getInventory().getItem(i), sx, y + 3);
            g.renderItemDecorations(this.minecraft.font, player.getInventory().getItem(i), sx, y + 3);
        }
    }

    private void renderExperienceBar(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden() || !this.survival()) {
            return;
        }
        int x = g.guiWidth() / 2 - 91;
        int y = g.guiHeight() - 29;
        g.fill(x, y, x + 182, y + 5, 0xFF202020);
        int filled = (int) (this.minecraft.player.experienceProgress * 183.0F);
        g.fill(x, y, x + filled, y + 5, 0xFF80FF20);
    }

    private void renderHealth(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden() || !this.survival()) {
            return;
        }
        LocalPlayer player = this.minecraft.player;
        int x = g.guiWidth() / 2 - 91;
        int y = g.guiHeight() - 39;
        int health = (int) Math.ceil(player.getHealth());
        int hearts = (int) Math.ceil(player.getMaxHealth() / 2.0F);
        // At most one row of 10 hearts, drawn as filled boxes; the game draws heart sprites and
        // adds further rows for higher maximum health and absorption.
        for (int i = 0; i < Math.min(10, hearts); i++) {
            int hx = x + i * 8;
            g.fill(hx, y, hx + 8, y + 8, 0xFF1A0000);
            if (health >= i * 2 + 2) {
                g.fill(hx + 1, y + 1, hx + 7, y + 7, 0xFFD01010);
            } else if (health == i * 2 + 1) {
                g.fill(hx + 1, y + 1, hx + 4, y + 7, 0xFFD01010);
            }
        }
    }

    private void renderFood(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden() || !this.survival()) {
            return;
        }
        int x = g.guiWidth() / 2 + 91;
        int y = g.guiHeight() - 39;
        // Ten full food boxes are drawn whatever the player's food level, unlike the game, which
        // reads it from the food data.
        for (int i = 0; i < 10; i++) {
            int fx = x - i * 8 - 9;
            g.fill(fx, y, fx + 8, y + 8, 0xFF2A1800);
            g.fill(fx + 1, y + 1, fx + 7, y + 7, 0xFFB06A30);
        }
    }

    private void renderOverlayMessage(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden() || this.overlayMessageString == null || this.overlayMessageTime <= 0) {
            return;
        }
        // Fades over the last 20 ticks in whole ticks (10 ticks left gives 10 * 255 / 20 = 127);
        // the game also subtracts the partial tick for a smooth fade.
        int alpha = Math.min(255, this.overlayMessageTime * 255 / 20);
        if (alpha > 8) {
            Font font = this.minecraft.font;
            int w = font.width(this.overlayMessageString);
            g.drawString(font, this.overlayMessageString, g.guiWidth() / 2 - w / 2, g.guiHeight() - 68 - 4,
                    alpha << 24 | 0xFFFFFF, true);
        }
    }

    private void renderTitle(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden() || this.title == null || this.titleTime <= 0) {
            return;
        }
        Font font = this.minecraft.font;
        // Title and subtitle are drawn fully opaque for their whole time, unlike the game, which
        // fades them in and out over titleFadeInTime and titleFadeOutTime.
        g.pose().pushPose();
        g.pose().translate(g.guiWidth() / 2.0F, g.guiHeight() / 2.0F, 0.0F);
        g.pose().pushPose();
        g.pose().scale(4.0F, 4.0F, 4.0F);
        g.drawString(font, this.title, -font.width(this.title) / 2, -10, 0xFFFFFFFF, true);
        g.pose().popPose();
        if (this.subtitle != null) {
            g.pose().pushPose();
            g.pose().scale(2.0F, 2.0F, 2.0F);
            g.drawString(font, this.subtitle, -font.width(this.subtitle) / 2, 5, 0xFFFFFFFF, true);
            g.pose().popPose();
        }
        g.pose().popPose();
    }

    private void renderChat(GuiGraphics g, DeltaTracker delta) {
        if (this.hidden()) {
            return;
        }
        this.chat.render(g, this.tickCount);
    }
}
