// Stand-in for Minecraft's client (net.minecraft.client.gui.screens), not served by any registry: a screen: init at the GUI size, render, and mouse and key input passed to its widgets.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    @Nullable
    private GuiEventListener focused;
    private boolean isDragging;

    protected Screen(Component title) {
        this.title = title;
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    /** Called when the screen opens (and on resize): the first time runs init() between ScreenEvent.Init.Pre and Post. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!this.initialized) {
            this.initWithEvents();
        } else {
            this.repositionElements();
        }
        this.initialized = true;
    }

    private void initWithEvents() {
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, this::addWidgetFromEvent)).isCanceled()) {
            this.init();
            this.setInitialFocus();
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addWidgetFromEvent));
    }

    private void addWidgetFromEvent(GuiEventListener listener) {
        if (listener instanceof Renderable r) {
            this.renderables.add(r);
        }
        this.children.add(listener);
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        this.setFocused(listener);
    }

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        this.repositionElements();
    }

    protected void repositionElements() {
        this.rebuildWidgets();
    }

    /** Drops every widget and runs init() again. */
    protected void rebuildWidgets() {
        this.clearWidgets();
        this.setFocused(null);
        this.initWithEvents();
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    // ---- widgets -----------------------------------------------------------------------------

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        return this.addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        this.renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        this.children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) {
            this.renderables.remove(r);
        }
        this.children.remove(listener);
        if (this.focused == listener) {
            this.focused = null;
        }
    }

    protected void clearWidgets() {
        this.renderables.clear();
        this.children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    // ---- rendering ---------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(this.renderables)) {
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only renders the screen; Minecraft's Screen then draws any deferred tooltip, which this
        // stub never does.
        this.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** Over a world a dark veil; without one a dark menu backdrop. */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.minecraft != null && this.minecraft.level != null) {
            this.renderTransparentBackground(guiGraphics);
        } else {
            // Without a world Minecraft draws the panorama, a blur and the menu background
            // texture; this stub fills one flat colour instead.
            guiGraphics.fill(0, 0, this.width, this.height, 0xFF262119);
        }
    }

    public void renderTransparentBackground(GuiGraphics guiGraphics) {
        guiGraphics.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);
    }

    // ---- input -------------------------------------------------------------------------------

    @Nullable
    public GuiEventListener getFocused() {
        return this.focused;
    }

    /** Focuses the listener (unfocusing the one before); null clears the focus. */
    public void setFocused(@Nullable GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        this.focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public boolean isDragging() {
        return this.isDragging;
    }

    public void setDragging(boolean dragging) {
        this.isDragging = dragging;
    }

    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : this.children) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /** The first child that takes the click gets the focus (and the drag, for the left button). */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                this.setFocused(child);
                if (button == 0) {
                    this.setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.isDragging()) {
            this.setDragging(false);
            if (this.getFocused() != null) {
                return this.getFocused().mouseReleased(mouseX, mouseY, button);
            }
        }
        return this.getChildAt(mouseX, mouseY).filter(l -> l.mouseReleased(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.getFocused() != null && this.isDragging() && button == 0
                && this.getFocused().mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return this.getChildAt(mouseX, mouseY).filter(l -> l.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    /** Escape closes the screen (when it allows); other keys go to the focused widget. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        // Keys the focused widget does not take end here with false, where Minecraft's Screen
        // would use Tab and the arrow keys to move the focus between widgets.
        return this.getFocused() != null && this.getFocused().keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return this.getFocused() != null && this.getFocused().keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.getFocused() != null && this.getFocused().charTyped(codePoint, modifiers);
    }

    /** An item's tooltip lines: its name, then the item's own lines. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack item) {
        // The flag is always NORMAL here, where Minecraft picks ADVANCED when the advanced item
        // tooltips option is on.
        return item.getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player, TooltipFlag.NORMAL);
    }

    /**
     * Passes 0 as the window handle for the key checks, where Minecraft passes its game window's
     * handle.
     */
    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(0L, InputConstants.KEY_RSHIFT);
    }

    public static boolean hasControlDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LCONTROL) || InputConstants.isKeyDown(0L, InputConstants.KEY_RCONTROL);
    }

}
