// Stand-in for Minecraft's client (net.minecraft.client.gui.components), not served by any registry: a one-line text field: typing, cursor keys, selection, filter, responder.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (this.filter.test(text)) {
            this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
            this.moveCursorToEnd(false);
            this.setHighlightPos(this.cursorPos);
            this.onValueChange(text);
        }
    }

    public String getValue() {
        return this.value;
    }

    public String getHighlighted() {
        return this.value.substring(Math.min(this.cursorPos, this.highlightPos), Math.max(this.cursorPos, this.highlightPos));
    }

    /** Puts the text in place of the selection, cut to the length limit, if the filter takes the result. */
    public void insertText(String textToWrite) {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() - (start - end);
        StringBuilder allowed = new StringBuilder();
        for (char c : textToWrite.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                allowed.append(c);
            }
        }
        String text = allowed.toString();
        if (room < text.length()) {
            text = text.substring(0, Math.max(0, room));
        }
        String result = new StringBuilder(this.value).replace(start, end, text).toString();
        if (this.filter.test(result)) {
            this.value = result;
            this.setCursorPosition(start + text.length());
            this.setHighlightPos(this.cursorPos);
            this.onValueChange(this.value);
        }
    }

    private void onValueChange(String newText) {
        if (this.responder != null) {
            this.responder.accept(newText);
        }
    }

    /** Deletes the selection, or count characters from the cursor (negative: backwards). */
    public void deleteChars(int count) {
        if (this.value.isEmpty()) {
            return;
        }
        if (this.highlightPos != this.cursorPos) {
            this.insertText("");
            return;
        }
        int target = Math.max(0, Math.min(this.value.length(), this.cursorPos + count));
        int start = Math.min(target, this.cursorPos);
        int end = Math.max(target, this.cursorPos);
        if (start != end) {
            String result = new StringBuilder(this.value).delete(start, end).toString();
            if (this.filter.test(result)) {
                this.value = result;
                this.moveCursorTo(start, false);
                this.onValueChange(this.value);
            }
        }
    }

    public void moveCursor(int delta, boolean select) {
        this.moveCursorTo(this.cursorPos + delta, select);
    }

    public void moveCursorTo(int pos, boolean select) {
        this.setCursorPosition(pos);
        if (!select) {
            this.setHighlightPos(this.cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
        this.scrollTo(this.cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        this.moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        this.moveCursorTo(this.value.length(), select);
    }

    public void setHighlightPos(int pos) {
        this.highlightPos = Math.max(0, Math.min(this.value.length(), pos));
        this.scrollTo(this.highlightPos);
    }

    /** Keeps the position inside the shown part of the text. */
    private void scrollTo(int pos) {
        this.displayPos = Math.min(this.displayPos, this.value.length());
        if (pos < this.displayPos) {
            this.displayPos = pos;
        }
        int inner = this.getInnerWidth();
        while (this.displayPos < pos
                && this.font.width(this.value.substring(this.displayPos, pos)) > inner) {
            this.displayPos++;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.canConsumeInput()) {
            return false;
        }
        boolean shift = Screen.hasShiftDown();
        boolean control = Screen.hasControlDown();
        if (control && keyCode == InputConstants.KEY_A) {
            this.moveCursorToEnd(false);
            this.setHighlightPos(0);
            return true;
        }
        if (control && keyCode == InputConstants.KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(this.getHighlighted());
            return true;
        }
        if (control && keyCode == InputConstants.KEY_V) {
            if (this.isEditable) {
                this.insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            return true;
        }
        if (control && keyCode == InputConstants.KEY_X) {
            Minecraft.getInstance().keyboardHandler.setClipboard(this.getHighlighted());
            if (this.isEditable) {
                this.insertText("");
            }
            return true;
        }
        switch (keyCode) {
            // Control is not checked for Backspace or Delete, so both remove one character even
            // with Control held, where Minecraft's EditBox removes a whole word.
            case InputConstants.KEY_BACKSPACE -> {
                if (this.isEditable) {
                    this.deleteChars(-1);
                }
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (this.isEditable) {
                    this.deleteChars(1);
                }
                return true;
            }
            // Control is not checked for the arrow keys either, so the cursor always moves one
            // character, where Minecraft's EditBox jumps a word when Control is held.
            case InputConstants.KEY_LEFT -> {
                this.moveCursor(-1, shift);
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                this.moveCursor(1, shift);
                return true;
            }
            case InputConstants.KEY_HOME -> {
                this.moveCursorToStart(shift);
                return true;
            }
            case InputConstants.KEY_END -> {
                this.moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return this.isVisible() && this.isFocused() && this.isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!this.canConsumeInput()) {
            return false;
        }
        if (isAllowedChatCharacter(codePoint)) {
            if (this.isEditable) {
                this.insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int at = (int) Math.floor(mouseX) - this.getX();
        if (this.bordered) {
            at -= 4;
        }
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), this.getInnerWidth());
        this.moveCursorTo(this.font.plainSubstrByWidth(shown, at).length() + this.displayPos, Screen.hasShiftDown());
    }

    @Override
    public void playDownSound() {
    }

    /** A black field with a light rim (white when focused), the visible part of the text, the cursor and selection. */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (this.bordered) {
            g.fill(this.getX() - 1, this.getY() - 1, this.getX() + this.width + 1, this.getY() + this.height + 1,
                    this.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xFF000000);
        }
        int color = this.isEditable ? this.textColor : this.textColorUneditable;
        int x = this.bordered ? this.getX() + 4 : this.getX();
        int y = this.bordered ? this.getY() + (this.height - 8) / 2 : this.getY();
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), this.getInnerWidth());
        int cursor = this.cursorPos - this.displayPos;
        int highlight = Math.max(0, Math.min(shown.length(), this.highlightPos - this.displayPos));
        if (!shown.isEmpty()) {
            g.drawString(this.font, shown, x, y, color, true);
        }
        if (this.hint != null && shown.isEmpty() && !this.isFocused()) {
            g.drawString(this.font, this.hint, x, y, color, true);
        }
        boolean cursorShown = cursor >= 0 && cursor <= shown.length();
        // The cursor is drawn on every frame while focused, so it never blinks as it does in
        // Minecraft's EditBox.
        if (this.isFocused() && cursorShown) {
            int cx = x + this.font.width(shown.substring(0, cursor));
            if (this.cursorPos < this.value.length() || this.value.length() >= this.maxLength) {
                g.fill(cx, y - 1, cx + 1, y + 1 + 9, 0xFFD0D0D0);
            } else {
                g.drawString(this.font, "_", cx, y, color, true);
            }
        }
        if (highlight != cursor && cursorShown) {
            int a = x + this.font.width(shown.substring(0, Math.min(cursor, highlight)));
            int b = x + this.font.width(shown.substring(0, Math.max(cursor, highlight)));
            g.fill(a, y - 1, b, y + 1 + 9, 0x800000FF);
        }
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (this.value.length() > length) {
            this.value = this.value.substring(0, length);
            this.onValueChange(this.value);
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public boolean isEditable() {
        return this.isEditable;
    }

    public void setEditable(boolean enabled) {
        this.isEditable = enabled;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getInnerWidth() {
        return this.bordered ? this.width - 8 : this.width;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
