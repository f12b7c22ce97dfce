/*
 * Adds a small sword button to the player inventory screen that toggles a window listing other
 * non-spectator players within a scan range, nearest first, each with a challenge button that
 * sends an invite packet carrying the selected mode options. All state is static and shared by the
 * event handlers: the open flag, slider dragging, list scroll, the per-player cooldown map and the
 * chosen options. The render and click handlers each rebuild the player list and the window box
 * from the same layout constants, so the hit areas in onClick must stay in step with what
 * renderWindow draws. Drag and release handlers finish range slider edits and save the config on
 * release.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.Duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Vanilla-style inventory button opening a compact "challenge a nearby
/// player" window.
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class DuelPanel {

    /**
     * Side length in pixels of the square inventory button; ROW is the height of one option or
     * player row.
     */
    private static final int SIZE = 14;
    private static final int W = 156;
    private static final int ROW = 14;
    private static final int MAX_ROWS = 8;
    private static final int PAD = 6;
    /**
     * ARGB window background, alpha 0xF0 so it is nearly opaque.
     */
    private static final int BG = 0xF0100010;

    /**
     * get(enabled, focused) picks the normal, disabled or highlighted vanilla button sprite.
     */
    private static final WidgetSprites BUTTON = new WidgetSprites(
            ResourceLocation.withDefaultNamespace("widget/button"),
            ResourceLocation.withDefaultNamespace("widget/button_disabled"),
            ResourceLocation.withDefaultNamespace("widget/button_highlighted"));

    private static boolean open;
    /// Whether the range slider is currently being dragged.
    private static boolean dragging;
    /**
     * Index of the first visible player row. Render and click clamp it to the list size, but
     * onScroll changes it unclamped, so it can sit out of range until the next frame or click.
     */
    private static int scroll;
    /// Time until which the challenge button for each player stays greyed
    /// out after a challenge was sent.
    private static final Map<UUID, Long> SENT = new HashMap<>();
    /// Mode toggles kept across challenges.
    private static final Set<String> CHOSEN = new HashSet<>();

    private DuelPanel() {}

    /**
     * Both the server's duel switch and the client's button setting must be on; render, click and
     * scroll return early otherwise.
     */
    private static boolean enabled() {
        return ClientAtlas.duels().enabled() && ClientConfig.duelButton();
    }

    private static int buttonX(InventoryScreen s) {
        return s.getGuiLeft() + InventoryButtons.duelLeft(s.getXSize());
    }

    private static int buttonY(InventoryScreen s) {
        return s.getGuiTop() + InventoryButtons.top();
    }

    /// Range the client scans, capped by what the server currently allows.
    private static int range() {
        // Clamps the configured range to [8, max(8, server max)]: config 64 with server max 48
        // gives 48, and a server max below 8 pins the range at 8.
        try {
            return Mth.clamp(ClientConfig.DUEL_RANGE.get(), 8,
                    Math.max(8, ClientAtlas.duels().maxRange()));
        } catch (IllegalStateException ex) {
            return 32; // config not loaded yet
        }
    }

    private record Found(Player player, double distance) {}

    /**
     * Returns an empty list when no level or local player exists. It runs again on every frame and
     * every click, so the list follows players as they move.
     */
    private static List<Found> found() {
        Minecraft mc = Minecraft.getInstance();
        List<Found> out = new ArrayList<>();
        if (mc.level == null || mc.player == null) {
            return out;
        }
        int r = range();
        for (Player p : mc.level.players()) {
            // Skips the local player and spectators.
            if (p == mc.player || p.isSpectator()) {
                continue;
            }
            double d = p.distanceTo(mc.player);
            if (d <= r) {
                out.add(new Found(p, d));
            }
        }
        out.sort((a, b) -> Double.compare(a.distance(), b.distance()));
        return out;
    }

    /**
     * Height example with 3 options and 2 player rows: 6+16+20+42+28+6 = 118. An empty list still
     * reserves one row for the "nobody" message. The window is right-aligned to the inventory's
     * right edge, and InventoryButtons.windowTop picks its top from the button position, the
     * height and the screen height.
     */
    private static int[] box(InventoryScreen s, int rows) {
        // title + slider + options + list (max MAX_ROWS) + footer
        int h = PAD + 16 + 20 + Duels.OPTIONS.size() * ROW + Math.max(1, rows) * ROW + PAD;
        int x = s.getGuiLeft() + s.getXSize() - W;
        int y = InventoryButtons.windowTop(buttonY(s), h, s.height);
        return new int[] {x, y, W, h};
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        // Runs on every inventory init, including reopen and resize, so the window starts closed
        // and unscrolled.
        if (event.getScreen() instanceof InventoryScreen) {
            open = false;
            dragging = false;
            scroll = 0;
        }
    }

    /**
     * Low priority so the button and window draw after other post-render handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen s) || !enabled()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        int mx = event.getMouseX();
        int my = event.getMouseY();
        int bx = buttonX(s);
        int by = buttonY(s);
        boolean hover = in(mx, my, bx, by, SIZE, SIZE);

        g.pose().pushPose();
        // Pushes everything forward in depth so the button and window draw over slots and rendered
        // items.
        g.pose().translate(0.0F, 0.0F, 300.0F);

        // The button stays highlighted while the window is open, not only on hover.
        g.blitSprite(BUTTON.get(true, hover || open), bx, by, SIZE, SIZE);
        // Scaled-down sword icon inside the button.
        g.pose().pushPose();
        g.pose().translate(bx + 2, by + 2, 0.0F);
        // 0.625 shrinks the 16-pixel item to 10 pixels, and the 2-pixel offset centres it in the
        // 14-pixel button.
        g.pose().scale(0.625F, 0.625F, 1.0F);
        g.renderItem(new ItemStack(Items.IRON_SWORD), 0, 0);
        g.pose().popPose();

        // The tooltip is suppressed while the window is open so it doesn't cover it.
        if (hover && !open) {
            g.renderComponentTooltip(font, List.of(
                    Component.translatable("spell_atlas.duel.button").withStyle(ChatFormatting.GOLD),
                    Component.translatable("spell_atlas.duel.button_tip").withStyle(ChatFormatting.GRAY)),
                    mx, my);
        }

        if (open) {
            renderWindow(g, font, s, mx, my);
        }
        g.pose().popPose();
    }

    private static void renderWindow(GuiGraphics g, Font font, InventoryScreen s,
                                     int mx, int my) {
        List<Found> found = found();
        int rows = Math.min(MAX_ROWS, found.size());
        // With 11 players, rows is 8 and scroll is clamped to 0..3, so found.get(i + scroll) below
        // stays in bounds.
        scroll = Mth.clamp(scroll, 0, Math.max(0, found.size() - MAX_ROWS));
        int[] b = box(s, rows);
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int h = b[3];

        // Two overlapping fills, one inset horizontally and one vertically, leave the four corner
        // pixels empty for a rounded look.
        g.fill(x + 1, y, x + w - 1, y + h, BG);
        g.fill(x, y + 1, x + w, y + h - 1, BG);
        g.renderOutline(x + 1, y + 1, w - 2, h - 2, BookTheme.frame());

        int cx = x + PAD;
        int cy = y + PAD;

        g.drawString(font, Component.translatable("spell_atlas.duel.window"), cx, cy,
                BookTheme.gold(), false);
        String close = "✕";
        // Close hit box; onClick tests the same rectangle to close the window.
        boolean closeHover = in(mx, my, x + w - PAD - 8, cy - 1, 9, 10);
        g.drawString(font, close, x + w - PAD - font.width(close), cy,
                closeHover ? BookTheme.gold() : BookTheme.dim(), false);
        cy += 16;

        // Range slider: drag anywhere on the bar to set it.
        int r = range();
        int max = Math.max(8, ClientAtlas.duels().maxRange());
        String label = Component.translatable("spell_atlas.duel.range", r).getString();
        g.drawString(font, label, cx, cy, BookTheme.text(), false);
        int sx = cx;
        int sw = w - PAD * 2;
        int sy = cy + 11;
        g.fill(sx, sy, sx + sw, sy + 3, 0xFF2A2240);
        // Maps r from [8, max] onto the bar width minus the knob width. Example: r 32, max 64, sw
        // 144 gives 24/56*140 = 60, so the knob sits 60 pixels in. Math.max(1, …) avoids dividing
        // by zero when max is 8.
        int knob = sx + (int) ((double) (r - 8) / Math.max(1, max - 8) * (sw - 4));
        // The filled track runs up to the knob's centre.
        g.fill(sx, sy, knob + 2, sy + 3, 0xFF8A6AC8);
        g.fill(knob, sy - 2, knob + 4, sy + 5,
                dragging || in(mx, my, knob - 2, sy - 3, 8, 9) ? BookTheme.gold() : 0xFFD0C0F0);
        cy += 20;

        for (Map.Entry<String, String> option : Duels.OPTIONS.entrySet()) {
            boolean on = CHOSEN.contains(option.getKey());
            // Hover covers the whole row width, matching the click area for toggling the option.
            boolean hover = in(mx, my, cx, cy, w - PAD * 2, ROW);
            g.renderOutline(cx, cy + 2, 9, 9, hover ? BookTheme.gold() : BookTheme.frame());
            if (on) {
                g.fill(cx + 2, cy + 4, cx + 7, cy + 9, BookTheme.gold());
            }
            // Label width leaves 14 pixels for the 9-pixel checkbox and its gap.
            g.drawString(font, font.plainSubstrByWidth(
                    Component.translatable(option.getValue()).getString(), w - PAD * 2 - 14),
                    cx + 13, cy + 3, on ? BookTheme.text() : BookTheme.dim(), false);
            if (hover) {
                g.renderComponentTooltip(font, List.of(
                        Component.translatable(option.getValue()).withStyle(ChatFormatting.GOLD),
                        Component.translatable(option.getValue() + ".tip")
                                .withStyle(ChatFormatting.GRAY)), mx, my);
            }
            cy += ROW;
        }

        // With nobody in range, only the message is drawn; there are no rows or footer.
        if (found.isEmpty()) {
            g.drawString(font, Component.translatable("spell_atlas.duel.nobody"), cx, cy + 3,
                    BookTheme.dim(), false);
            return;
        }
        long now = Util.getMillis();
        ClientAtlas.duels();
        for (int i = 0; i < rows; i++) {
            Found f = found.get(i + scroll);
            int ry = cy + i * ROW;
            boolean rowHover = in(mx, my, x + 2, ry, w - 4, ROW);
            if (rowHover) {
                g.fill(x + 2, ry, x + w - 2, ry + ROW, 0x30FFFFFF);
            }
            String dist = Math.round(f.distance()) + " m";
            long sent = SENT.getOrDefault(f.player().getUUID(), 0L);
            Component action = Component.translatable("spell_atlas.duel.challenge");
            // While the cooldown in SENT is running, the label changes and the button below draws
            // disabled.
            if (sent > now) {
                action = Component.translatable("spell_atlas.duel.sent_short");
            }
            // Button width is the label width plus 4 pixels of padding on each side, right-aligned
            // inside the window padding.
            int aw = font.width(action) + 8;
            int ax = x + w - PAD - aw;
            // The name is cut to fit between the left edge and the distance text, keeping 10
            // pixels of gaps.
            String name = font.plainSubstrByWidth(f.player().getGameProfile().getName(),
                    ax - cx - font.width(dist) - 10);
            g.drawString(font, name, cx, ry + 3, BookTheme.text(), false);
            g.drawString(font, dist, ax - 6 - font.width(dist), ry + 3, BookTheme.dim(), false);
            boolean aHover = in(mx, my, ax, ry + 1, aw, 12);
            boolean disabled = sent > now;
            g.blitSprite(BUTTON.get(!disabled, aHover), ax, ry + 1, aw, 12);
            g.drawString(font, action, ax + 4, ry + 3,
                    disabled ? BookTheme.dim() : BookTheme.text(), true);
        }
        // Footer shown only when the list overflows; with scroll 3, 8 rows and 11 players it reads
        // "4-11 / 11", right-aligned at the bottom.
        if (found.size() > MAX_ROWS) {
            String more = (scroll + 1) + "-" + (scroll + rows) + " / " + found.size();
            g.drawString(font, more, x + w - PAD - font.width(more), y + h - PAD + 1 - 9 + 0,
                    BookTheme.dim(), false);
        }
    }

    /**
     * Uses a one-row box because only the window's x and width matter here, and neither depends on
     * the row count.
     */
    private static void setRange(double mx, InventoryScreen s) {
        int[] b = box(s, 1);
        int sx = b[0] + PAD;
        int sw = b[2] - PAD * 2;
        int max = Math.max(8, ClientAtlas.duels().maxRange());
        double part = Mth.clamp((mx - sx) / (sw - 4), 0.0, 1.0);
        // Snaps to steps of 8 above 8: with mx at the bar's middle and max 64, 0.5*56/8 = 3.5
        // rounds to 4, giving 40.
        int value = 8 + (int) Math.round(part * (max - 8) / 8.0) * 8;
        try {
            // Writes only when the value changes, since this runs on every drag event; saving
            // waits for the mouse release.
            if (ClientConfig.DUEL_RANGE.get() != value) {
                ClientConfig.DUEL_RANGE.set(value);
            }
        } catch (IllegalStateException ignored) {
            // config not ready
        }
    }

    /**
     * High priority so a click on the button or window can be cancelled before the inventory
     * handles it as a slot click. Only the left button is handled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen s) || !enabled()
                || event.getButton() != 0) {
            return;
        }
        double mx = event.getMouseX();
        double my = event.getMouseY();
        Minecraft mc = Minecraft.getInstance();
        // Toggling the window also resets scroll and consumes the click.
        if (in(mx, my, buttonX(s), buttonY(s), SIZE, SIZE)) {
            open = !open;
            scroll = 0;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            event.setCanceled(true);
            return;
        }
        // With the window closed, clicks other than the button pass through to the inventory.
        if (!open) {
            return;
        }
        List<Found> found = found();
        // Rebuilds the list and clamps scroll the same way rendering does, so the clicked row maps
        // to the player drawn there.
        scroll = Mth.clamp(scroll, 0, Math.max(0, found.size() - MAX_ROWS));
        int[] b = box(s, Math.min(MAX_ROWS, found.size()));
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int h = b[3];
        // Clicks outside the window pass through and leave it open.
        if (!in(mx, my, x, y, w, h)) {
            return;
        }
        event.setCanceled(true); // never click through the window
        int cy = y + PAD;
        if (in(mx, my, x + w - PAD - 8, cy - 1, 9, 10)) {
            open = false;
            return;
        }
        cy += 16;
        // The slider hit strip extends 2 pixels beyond the bar on each side and spans vertically
        // from the bar's top minus 4 to beyond the knob, so the knob and the area around the bar
        // are both grabbable.
        if (in(mx, my, x + PAD - 2, cy + 7, w - PAD * 2 + 4, 11)) {
            dragging = true;
            setRange(mx, s);
            return;
        }
        cy += 20;
        for (String option : Duels.OPTIONS.keySet()) {
            if (in(mx, my, x + PAD, cy, w - PAD * 2, ROW)) {
                // Removes the option if present, otherwise adds it.
                if (!CHOSEN.remove(option)) {
                    CHOSEN.add(option);
                }
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return;
            }
            cy += ROW;
        }
        long now = Util.getMillis();
        Font font = mc.font;
        for (int i = 0; i < Math.min(MAX_ROWS, found.size()); i++) {
            Found f = found.get(i + scroll);
            int ry = cy + i * ROW;
            Component action = Component.translatable("spell_atlas.duel.challenge");
            int aw = font.width(action) + 8;
            int ax = x + w - PAD - aw;
            // A click on a button still in cooldown does nothing, and the click stays consumed.
            if (in(mx, my, ax, ry + 1, aw, 12)
                    && SENT.getOrDefault(f.player().getUUID(), 0L) <= now) {
                // Sends the target's UUID and a snapshot of the chosen options. HashSet order is
                // unspecified, so the list order is not stable.
                PacketDistributor.sendToServer(new AtlasPayloads.DuelInvite(
                        f.player().getUUID(), List.copyOf(CHOSEN)));
                // Starts a 30-second cooldown for this player; rendering greys the button until it
                // ends.
                SENT.put(f.player().getUUID(), now + 30_000L);
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onDrag(ScreenEvent.MouseDragged.Pre event) {
        // Drag tracking depends only on the dragging flag set by a slider click, not on whether
        // the window is still open.
        if (dragging && event.getScreen() instanceof InventoryScreen s) {
            setRange(event.getMouseX(), s);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        // Ends the drag and saves the range once; the release is consumed so the inventory doesn't
        // see it.
        if (dragging) {
            dragging = false;
            try {
                ClientConfig.DUEL_RANGE.save();
            } catch (IllegalStateException ignored) {
                // config not ready
            }
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!open || !(event.getScreen() instanceof InventoryScreen s)) {
            return;
        }
        int[] b = box(s, Math.min(MAX_ROWS, found().size()));
        if (in(event.getMouseX(), event.getMouseY(), b[0], b[1], b[2], b[3])) {
            // Moves one row per scroll event in the direction of the delta: scrolling down
            // (negative delta) raises scroll, and clamping happens on the next render or click.
            scroll -= (int) Math.signum(event.getScrollDeltaY());
            event.setCanceled(true);
        }
    }
}
