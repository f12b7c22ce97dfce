// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the hub tabs on top of a codex window; picking another tab calls back with its index.
package dev.zendera.arcaneframework.codex.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.Rect;

public final class CodexTabs {

    /** A tab: its glyph and its tooltip. */
    public record Tab(Glyph glyph, Component label) {}

    private static final int TAB_W = 20;
    private static final int TAB_H = 20;

    private final List<Tab> tabs;
    private final int selected;
    private final IntConsumer onSelect;
    private Rect[] bounds = new Rect[0];

    public CodexTabs(List<Tab> tabs, int selected, IntConsumer onSelect) {
        this.tabs = tabs;
        this.selected = selected;
        this.onSelect = onSelect;
    }

    /** The tabs hang off the frame's right edge, from near its top downwards. */
    public void layout(Rect frame) {
        bounds = new Rect[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            bounds[i] = new Rect(frame.right() - 1, frame.y() + 12 + i * (TAB_H + 2), TAB_W, TAB_H);
        }
    }

    public void render(GuiGraphics g, CodexTheme t, int mouseX, int mouseY) {
        for (int i = 0; i < bounds.length; i++) {
            Rect r = bounds[i];
            boolean on = i == selected;
            boolean hover = r.contains(mouseX, mouseY);
            g.fillGradient(r.x(), r.y(), r.right(), r.bottom(),
                    on ? t.bg1() : idleTop(t), on ? t.bg2() : idleBottom(t));
            g.renderOutline(r.x(), r.y(), r.w(), r.h(), on || hover ? t.frame() : t.frameInner());
            Glyph glyph = tabs.get(i).glyph();
            glyph.draw(g, r.x() + (r.w() - glyph.width()) / 2, r.y() + (r.h() - glyph.height()) / 2, 1,
                    on ? t.title() : hover ? t.linkHover() : t.muted());
        }
    }

    @Nullable
    public Component hoveredTooltip(int mouseX, int mouseY) {
        for (int i = 0; i < bounds.length; i++) {
            if (bounds[i].contains(mouseX, mouseY)) return tabs.get(i).label();
        }
        return null;
    }

    /** A left click on a tab: another tab than the selected one calls back. True when a tab was hit. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        for (int i = 0; i < bounds.length; i++) {
            if (!bounds[i].contains(mouseX, mouseY)) continue;
            if (i != selected) onSelect.accept(i);
            return true;
        }
        return false;
    }

    public static int idleTop(CodexTheme t) {
        return t.ghostTop();
    }

    public static int idleBottom(CodexTheme t) {
        return t.ghostBottom();
    }
}
