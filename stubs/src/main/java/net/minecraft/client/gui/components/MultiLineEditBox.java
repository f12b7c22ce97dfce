// Stand-in for Minecraft's client (net.minecraft.client.gui.components), not served by any registry: a scrolling text area: typing (Enter for a new line), cursor keys, wrapped lines.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private double scrollAmount;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public void setValue(String text) {
        this.value = text.length() > this.characterLimit ? text.substring(0, this.characterLimit) : text;
        this.cursor = this.value.length();
        this.valueListener.accept(this.value);
    }

    public String getValue() {
        return this.value;
    }

    private void insert(String text) {
        int room = this.characterLimit - this.value.length();
        if (room <= 0) {
            return;
        }
        if (text.length() > room) {
            text = text.substring(0, room);
        }
        this.value = this.value.substring(0, this.cursor) + text + this.value.substring(this.cursor);
        this.cursor += text.length();
        this.valueListener.accept(this.value);
    }

    private void delete(int count) {
        int target = Math.max(0, Math.min(this.value.length(), this.cursor + count));
        int start = Math.min(target, this.cursor);
        int end = Math.max(target, this.cursor);
        if (start != end) {
            this.value = this.value.substring(0, start) + this.value.substring(end);
            this.cursor = start;
            this.valueListener.accept(this.value);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.visible && this.isFocused() && EditBox.isAllowedChatCharacter(codePoint)) {
            this.insert(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.visible || !this.isFocused()) {
            return false;
        }
        // There is no selection, and only the keys below are handled: Up, Down, Ctrl+A and the
        // clipboard shortcuts return false here, where Minecraft's text area handles them.
        switch (keyCode) {
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> this.insert("\n");
            case InputConstants.KEY_BACKSPACE -> this.delete(-1);
            case InputConstants.KEY_DELETE -> this.delete(1);
            case InputConstants.KEY_LEFT -> this.cursor = Math.max(0, this.cursor - 1);
            case InputConstants.KEY_RIGHT -> this.cursor = Math.min(this.value.length(), this.cursor + 1);
            case InputConstants.KEY_HOME -> this.cursor = this.value.lastIndexOf('\n', Math.max(0, this.cursor - 1)) + 1;
            case InputConstants.KEY_END -> {
                int nl = this.value.indexOf('\n', this.cursor);
                this.cursor = nl < 0 ? this.value.length() : nl;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click focuses the area (through the screen) and puts the cursor at the end. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The click position matters only for the hit test, where Minecraft's text area moves the
        // cursor to the clicked character.
        if (this.visible && this.isMouseOver(mouseX, mouseY) && button == 0) {
            this.cursor = this.value.length();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!this.visible || !this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        this.scrollAmount = Math.max(0, Math.min(this.maxScroll(), this.scrollAmount - scrollY * 9 / 2));
        return true;
    }

    private List<FormattedCharSequence> lines() {
        return this.font.split(Component.literal(this.value), this.width - PADDING * 2);
    }

    private double maxScroll() {
        return Math.max(0, this.lines().size() * this.font.lineHeight - (this.height - PADDING * 2));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        g.fill(x, y, x + this.width, y + this.height, this.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1, 0xFF000000);
        g.enableScissor(x + 1, y + 1, x + this.width - 1, y + this.height - 1);
        g.pose().pushPose();
        g.pose().translate(0.0, -this.scrollAmount, 0.0);
        if (this.value.isEmpty() && !this.isFocused()) {
            g.drawWordWrap(this.font, this.placeholder, x + PADDING, y + PADDING, this.width - PADDING * 2, 0xCCE0E0E0);
        } else {
            int ly = y + PADDING;
            for (FormattedCharSequence line : this.lines()) {
                g.drawString(this.font, line, x + PADDING, ly, 0xFFE0E0E0, false);
                ly += this.font.lineHeight;
            }
            if (this.isFocused()) {
                List<FormattedCharSequence> before = this.font.split(
                        Component.literal(this.value.substring(0, this.cursor)), this.width - PADDING * 2);
                int cx = x + PADDING + this.font.width(before.get(before.size() - 1));
                int cy = y + PADDING + (before.size() - 1) * this.font.lineHeight;
                // The cursor is drawn on every focused frame, so it does not blink as it does in
                // Minecraft's text area.
                g.fill(cx, cy - 1, cx + 1, cy + 9, 0xFFD0D0D0);
            }
        }
        g.pose().popPose();
        g.disableScissor();
        if (this.maxScroll() > 0) {
            int bar = Math.max(8, (this.height - 2) * (this.height - 2) / (this.lines().size() * this.font.lineHeight + PADDING * 2));
            int barY = y + 1 + (int) ((this.height - 2 - bar) * this.scrollAmount / this.maxScroll());
            g.fill(x + this.width - 3, barY, x + this.width - 1, barY + bar, 0xFF808080);
        }
    }
}
