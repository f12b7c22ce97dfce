package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.CurioInventorySlot;
import dev.zendera.spellatlas.SpellbookSlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Quick-switch tabs across the top of the player inventory, one per kind of
 * table block in range, so a nearby table can be opened without walking to it.
 * The first tab always leads back to the player inventory. A small switch on
 * the inventory screen turns the tabs on and off.
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class TableTabs {

    private TableTabs() {}

    /** Tables in range, rescanned at most once every 20 game ticks. */
    private static final List<BlockPos> FOUND = new ArrayList<>();

    /** The game time of the last {@link #FOUND} scan, to throttle rescans. */
    private static long scannedAt;

    /**
     * The table currently shown on a tabbed screen, or null while the player is
     * on the inventory itself.
     */
    @Nullable private static BlockPos openedPos;

    /** True while the open container screen was opened from a tab. */
    private static boolean fromTab;

    /**
     * Reading the config value before it has loaded throws IllegalStateException, so that case
     * counts as tabs off rather than failing a render or click.
     */
    private static boolean on() {
        try {
            return ClientConfig.TABLE_TABS.get();
        } catch (IllegalStateException unregistered) {
            return false;
        }
    }

    /**
     * Rebuild {@link #FOUND} from the table blocks the rules allow, scanned
     * locally around the player's current position.
     */
    private static void scan() {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        // Rescans at most every 20 ticks. The now >= scannedAt test forces a rescan whenever game
        // time is behind the last scan, as it is after joining another world.
        if (mc.player == null || mc.level == null
                || (now - scannedAt < 20L && now >= scannedAt)) return;
        // The time is stamped before the rules check, so a server that forbids remote tables is
        // also only asked once per 20 ticks.
        scannedAt = now;
        // Cleared before the rules check, so turning remote tables off empties the strip on the
        // next scan.
        FOUND.clear();
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (!rules.remoteTables()) return;
        // The cube half-size is rounded up and the distance test below trims it to a sphere. A
        // range of 4.5 gives r = 5, an 11×11×11 cube of 1331 positions.
        int r = (int) Math.ceil(rules.tableRange());
        BlockPos centre = mc.player.blockPosition();
        // One tab per block type: the first position found for each wins.
        List<String> seen = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            // This measures from block centre to eye, with half a block of slack. A range of 4
            // admits centres up to 4.5 away.
            if (pos.getCenter().distanceTo(mc.player.getEyePosition()) > rules.tableRange() + 0.5) {
                continue;
            }
            var id = BuiltInRegistries.BLOCK.getKey(
                    mc.level.getBlockState(pos).getBlock()).toString();
            if (rules.tableBlocks().contains(id) && !seen.contains(id)) {
                seen.add(id);
                // betweenClosed hands out one reused mutable position, so each kept one must be
                // copied.
                FOUND.add(pos.immutable());
            }
        }
        // Row order follows the rules list, so it decides which tabs survive a cut.
        FOUND.sort(Comparator.comparingInt(p -> rules.tableBlocks().indexOf(
                BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(p).getBlock()).toString())));
    }

    // Vanilla's creative inventory tab sprites, one per column.
    private static final ResourceLocation[] TAB_OFF = new ResourceLocation[7];
    /**
     * Both arrays hold 7 sprites. Later indexes are clamped to 6, so any extra tabs reuse the last
     * sprite.
     */
    private static final ResourceLocation[] TAB_ON = new ResourceLocation[7];
    static {
        for (int i = 0; i < 7; i++) {
            TAB_OFF[i] = ResourceLocation.withDefaultNamespace(
                    "container/creative_inventory/tab_top_unselected_" + (i + 1));
            TAB_ON[i] = ResourceLocation.withDefaultNamespace(
                    "container/creative_inventory/tab_top_selected_" + (i + 1));
        }
    }
    private static final WidgetSprites BUTTON = new WidgetSprites(
            ResourceLocation.withDefaultNamespace("widget/button"),
            ResourceLocation.withDefaultNamespace("widget/button_disabled"),
            ResourceLocation.withDefaultNamespace("widget/button_highlighted"));

    // Vanilla creative tab geometry: 26px wide, 27px pitch.
    private static final int TAB_W = 26;
    /**
     * Full height of a selected tab. Unselected tabs draw only 28 of these rows.
     */
    private static final int TAB_H = 32;
    private static final int TAB_STEP = 27;

    /**
     * Side of the square on/off switch, in pixels.
     */
    private static final int SWITCH = 14;

    private static int switchX(AbstractContainerScreen<?> s) {
        return s.getGuiLeft() + InventoryButtons.tableLeft(s.getXSize());
    }

    private static int switchY(AbstractContainerScreen<?> s) {
        return s.getGuiTop() + InventoryButtons.top();
    }

    /** The switch exists only while tabs mean something: config button and remote rules. */
    private static boolean switchShown() {
        return ClientConfig.tableButton() && ClientAtlas.rules().remoteTables();
    }

    /**
     * Half-open on the right and bottom, so neighbouring tabs 27px apart never both claim a pixel.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Draws slot frames under the active spellbook and curio slots of the inventory. */
    @SubscribeEvent
    public static void onBackground(ContainerScreenEvent.Render.Background event) {
        // Frames each active spellbook and curio slot as an 18px bevel: dark top and left edges,
        // light bottom and right edges.
        if (!(event.getContainerScreen() instanceof InventoryScreen screen)) return;
        for (var slot : screen.getMenu().slots) {
            if ((slot instanceof SpellbookSlot || slot instanceof CurioInventorySlot) && slot.isActive()) {
                int x = screen.getGuiLeft() + slot.x - 1;
                int y = screen.getGuiTop() + slot.y - 1;
                var g = event.getGuiGraphics();
                g.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
                g.fill(x, y, x + 17, y + 1, 0xFF373737);
                g.fill(x, y, x + 1, y + 17, 0xFF373737);
                g.fill(x + 1, y + 17, x + 18, y + 18, 0xFFFFFFFF);
                g.fill(x + 17, y + 1, x + 18, y + 18, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Whether a screen is one of ours: the player inventory itself, or a table
     * a tab put in front of it.
     */
    private static AbstractContainerScreen<?> host(Screen screen) {
        // The tab state survives the inventory's frames until the server opens the table: the
        // inventory tab and closing every screen clear it.
        if (screen instanceof InventoryScreen inv) return inv;
        // Other container screens get tabs only while fromTab is set, so unrelated chests and
        // furnaces stay untouched.
        if (fromTab && screen instanceof AbstractContainerScreen<?> c) return c;
        return null;
    }

    /** One tab. {@code pos} null means the player inventory itself. */
    private record Tab(@Nullable BlockPos pos, ItemStack icon, Component name) {}

    private static List<Tab> tabs(AbstractContainerScreen<?> screen) {
        List<Tab> out = new ArrayList<>();
        if (!on() || !ClientAtlas.rules().remoteTables()) return out;
        scan();
        // No tables in range, no strip.
        if (FOUND.isEmpty()) return out;
        // Only as many tabs as fit across the screen's width.
        int max = Math.max(1, screen.getXSize() / TAB_STEP);
        // The first tab always leads back to the player inventory.
        out.add(new Tab(null, new ItemStack(Items.CHEST),
                Component.translatable("spell_atlas.tables.inventory")));
        for (BlockPos pos : FOUND) {
            if (out.size() >= max) break;
            // Reads the block afresh, so a table broken since the last scan shows as whatever now
            // stands there.
            Block block = Minecraft.getInstance().level.getBlockState(pos).getBlock();
            out.add(new Tab(pos, new ItemStack(block.asItem()), block.getName()));
        }
        return out;
    }

    /**
     * Whether a tab is the screen it stands for: the player inventory for its
     * own corner tab, the table for every station tab.
     */
    private static boolean selected(AbstractContainerScreen<?> screen, Tab tab) {
        // On the inventory only the null-pos tab is selected. On a table screen only the tab whose
        // position matches openedPos is.
        return screen instanceof InventoryScreen ? tab.pos() == null
                : tab.pos() != null && tab.pos().equals(openedPos);
    }

    /** Draws the tab strip above the screen, and the tab switch on the inventory. */
    @SubscribeEvent
    public static void onTabsBackground(ContainerScreenEvent.Render.Background event) {
        AbstractContainerScreen<?> screen = host(event.getContainerScreen());
        if (screen == null) return;
        GuiGraphics g = event.getGuiGraphics();
        List<Tab> tabs = tabs(screen);
        // The strip sits 28px above the panel. A selected tab is 32px tall, so it overlaps the
        // panel top by 4px and joins it.
        int y = screen.getGuiTop() - 28;
        // Left to right in the rules' order, so a deliberate list reads the
        // same way on screen.
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            int x = screen.getGuiLeft() + i * TAB_STEP;
            if (selected(screen, tab)) {
                g.blitSprite(TAB_ON[Math.min(i, 6)], x, y, TAB_W, TAB_H);
            } else {
                // Only the top 28 rows of the unselected sprite are drawn.
                g.blitSprite(TAB_OFF[Math.min(i, 6)], TAB_W, TAB_H, 0, 0, x, y, TAB_W, 28);
            }
            // (26 - 16) / 2 = 5 centres the 16px icon horizontally.
            g.renderItem(tab.icon(), x + (TAB_W - 16) / 2, y + 9);
        }
        if (screen instanceof InventoryScreen && switchShown()) {
            int bx = switchX(screen);
            int by = switchY(screen);
            boolean hover = inside(event.getMouseX(), event.getMouseY(), bx, by, SWITCH, SWITCH);
            g.blitSprite(BUTTON.get(on(), hover), bx, by, SWITCH, SWITCH);
            // Scale the 16px item to fit the 14px button, and shade it while tabs are off.
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(bx + 2, by + 2, 0);
            // 16 × 0.625 = 10px, and the 2px offset leaves 2px on each side of the 14px button.
            pose.scale(0.625f, 0.625f, 1f);
            g.renderItem(new ItemStack(Items.CRAFTING_TABLE), 0, 0);
            pose.popPose();
            if (!on()) {
                // The shade is inset 1px, so the button border stays visible.
                g.fill(bx + 1, by + 1, bx + SWITCH - 1, by + SWITCH - 1, 0x80303030);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        AbstractContainerScreen<?> screen = host(event.getScreen());
        if (screen == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int mx = event.getMouseX();
        int my = event.getMouseY();
        List<Component> tip = null;
        if (screen instanceof InventoryScreen && switchShown()
                && inside(mx, my, switchX(screen), switchY(screen), SWITCH, SWITCH)) {
            tip = List.of(
                    Component.translatable(on() ? "spell_atlas.tables.on" : "spell_atlas.tables.off")
                            .withStyle(ChatFormatting.GOLD),
                    Component.translatable("spell_atlas.tables.toggle_tip")
                            .withStyle(ChatFormatting.GRAY));
        }
        List<Tab> tabs = tabs(screen);
        // The switch tooltip takes precedence. Once one is set, tab hit-testing stops.
        for (int i = 0; i < tabs.size() && tip == null; i++) {
            if (inside(mx, my, screen.getGuiLeft() + i * TAB_STEP, screen.getGuiTop() - 28, TAB_W, 28)) {
                Tab tab = tabs.get(i);
                tip = tab.pos() == null
                        ? List.of(tab.name().copy().withStyle(ChatFormatting.GOLD))
                        : List.of(tab.name().copy().withStyle(ChatFormatting.GOLD),
                                Component.translatable("spell_atlas.tables.open")
                                        .withStyle(ChatFormatting.GRAY));
            }
        }
        if (tip != null) {
            g.renderComponentTooltip(Minecraft.getInstance().font, tip, mx, my);
        }
    }

    /**
     * Every mouse press passes through here, including on table screens opened from a tab.
     */
    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Left clicks on the inventory panel are handled before the tabs.
        if (event.getScreen() instanceof InventoryScreen inv
                && event.getButton() == 0
                && InventoryPanel.click(inv, event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        AbstractContainerScreen<?> screen = host(event.getScreen());
        if (screen == null) return;
        // Only the left button acts. Other buttons reach vanilla untouched.
        if (event.getButton() != 0) return;
        double mx = event.getMouseX();
        double my = event.getMouseY();
        Minecraft mc = Minecraft.getInstance();
        if (screen instanceof InventoryScreen && switchShown()
                && inside(mx, my, switchX(screen), switchY(screen), SWITCH, SWITCH)) {
            // The toggle is saved at once, so it persists across sessions.
            ClientConfig.TABLE_TABS.set(!on());
            ClientConfig.TABLE_TABS.save();
            // Zeroing the stamp forces a rescan on the next tabs() call, once game time is at
            // least 20.
            scannedAt = 0;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            event.setCanceled(true);
            return;
        }
        List<Tab> tabs = tabs(screen);
        for (int i = 0; i < tabs.size(); i++) {
            if (!inside(mx, my, screen.getGuiLeft() + i * TAB_STEP, screen.getGuiTop() - 28, TAB_W, 28)) {
                continue;
            }
            Tab tab = tabs.get(i);
            // Consume even for the current tab, so vanilla cannot act on it.
            event.setCanceled(true);
            if (selected(screen, tab)) return;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            if (tab.pos() == null) {
                // Close the table and reopen the player inventory.
                fromTab = false;
                openedPos = null;
                mc.player.closeContainer();
                mc.setScreen(new InventoryScreen(mc.player));
            } else {
                // Ask the server to open the table, and remember which one it is.
                fromTab = true;
                openedPos = tab.pos();
                PacketDistributor.sendToServer(new AtlasPayloads.OpenTable(tab.pos()));
            }
            return;
        }
    }

    // Once no screen is open, the tab state is cleared.
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Any path that closes all screens ends tab mode, so a later unrelated container gets no
        // tabs.
        if (Minecraft.getInstance().screen == null) {
            fromTab = false;
            openedPos = null;
        }
    }

}
