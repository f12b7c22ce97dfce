// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: draws the codex window: frame, header plaque, footer band and inset wells.
package dev.zendera.arcaneframework.codex.client.ui;

import net.minecraft.client.gui.GuiGraphics;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.Rect;

public final class CodexFrame {

    /** The frame's border width. */
    private static final int BORDER = 4;

    private CodexFrame() {
    }

    /** The area inside the frame's border. */
    public static Rect content(Rect frame) {
        return new Rect(frame.x() + BORDER, frame.y() + BORDER,
                Math.max(0, frame.w() - BORDER * 2), Math.max(0, frame.h() - BORDER * 2));
    }

    /** The frame and its page, the page at the given alpha (0-255). */
    public static void window(GuiGraphics g, Rect r, CodexTheme t, int alpha) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), t.frame());
        g.renderOutline(r.x() + 1, r.y() + 1, r.w() - 2, r.h() - 2, t.frameInner());
        Rect in = content(r);
        g.fill(in.x(), in.y(), in.right(), in.bottom(), withAlpha(t.pageBg(), alpha));
    }

    public static void header(GuiGraphics g, Rect r, CodexTheme t) {
        g.fillGradient(r.x(), r.y(), r.right(), r.bottom(), t.bg1(), t.bg2());
        g.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), t.rule());
    }

    public static void footer(GuiGraphics g, Rect r, CodexTheme t) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), t.bg2());
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, t.rule());
    }

    /** A sunken well at the given alpha (0-255). */
    public static void inset(GuiGraphics g, Rect r, CodexTheme t, int alpha) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), withAlpha(t.well(), alpha));
        g.renderOutline(r.x(), r.y(), r.w(), r.h(), t.slotBorder());
    }

    static int withAlpha(int argb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0xFFFFFF);
    }
}
