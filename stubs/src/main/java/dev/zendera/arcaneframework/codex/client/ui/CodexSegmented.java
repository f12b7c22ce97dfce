// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: a row of pill segments, one picked; picking another calls back with its index.
package dev.zendera.arcaneframework.codex.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.Rect;

public class CodexSegmented extends AbstractWidget {

    private final List<Component> labels;
    private final int selected;
    private final CodexTheme theme;
    private final IntConsumer onPick;

    public CodexSegmented(Rect bounds, List<Component> labels, int selected, CodexTheme theme, IntConsumer onPick) {
        super(bounds.x(), bounds.y(), bounds.w(), bounds.h(), Component.empty());
        this.labels = labels;
        this.selected = selected;
        this.theme = theme;
        this.onPick = onPick;
    }

    /** The segment under the x position, or -1. */
    private int segmentAt(double mouseX) {
        if (labels.isEmpty()) return -1;
        int i = (int) ((mouseX - getX()) * labels.size() / Math.max(1, width));
        return i >= 0 && i < labels.size() ? i : -1;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int n = labels.size();
        int hovered = isHovered() ? segmentAt(mouseX) : -1;
        for (int i = 0; i < n; i++) {
            int x0 = getX() + i * width / n;
            int x1 = getX() + (i + 1) * width / n;
            boolean on = i == selected;
            g.fillGradient(x0, getY(), x1, getY() + height,
                    on ? theme.btnTop() : CodexTabs.idleTop(theme), on ? theme.btnBottom() : CodexTabs.idleBottom(theme));
            g.renderOutline(x0, getY(), x1 - x0, height, on ? theme.frame() : theme.frameInner());
            Component label = labels.get(i);
            String text = font.plainSubstrByWidth(label.getString(), Math.max(0, x1 - x0 - 4));
            int color = on ? theme.title() : i == hovered ? theme.linkHover() : theme.muted();
            g.drawString(font, text, (x0 + x1 - font.width(text)) / 2, getY() + (height - font.lineHeight) / 2 + 1, color, false);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int i = segmentAt(mouseX);
        if (i >= 0 && i != selected) onPick.accept(i);
    }
}
