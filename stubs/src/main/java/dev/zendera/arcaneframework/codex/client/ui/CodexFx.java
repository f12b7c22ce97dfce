// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the codex's ambient effect: slow motes drifting over a canvas behind the window.
package dev.zendera.arcaneframework.codex.client.ui;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.Rect;

public final class CodexFx {

    private static final int MOTES = 24;

    private final CodexTheme theme;
    private final float[] mx = new float[MOTES];
    private final float[] my = new float[MOTES];
    private final Random random = new Random(7);
    private Rect canvas;

    public CodexFx(CodexTheme theme) {
        this.theme = theme;
        for (int i = 0; i < MOTES; i++) {
            mx[i] = random.nextFloat();
            my[i] = random.nextFloat();
        }
    }

    /** One frame: the motes rise a little over the canvas, wrapping at the top. */
    public void tick(Rect canvas) {
        this.canvas = canvas;
        for (int i = 0; i < MOTES; i++) {
            my[i] -= 0.002f;
            if (my[i] < 0) my[i] += 1;
        }
    }

    public void drawBackground(GuiGraphics g) {
        if (canvas == null) return;
        for (int i = 0; i < MOTES; i++) {
            int x = canvas.x() + (int) (mx[i] * canvas.w());
            int y = canvas.y() + (int) (my[i] * canvas.h());
            g.fill(x, y, x + 1, y + 1, CodexFrame.withAlpha(theme.link(), 160));
        }
    }

    /** The window page's alpha while the effect runs. */
    public int panelAlpha() {
        return 236;
    }

    /** The wells' alpha while the effect runs. */
    public int wellAlpha() {
        return 184;
    }
}
