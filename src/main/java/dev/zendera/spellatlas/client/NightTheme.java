/*
 * Gives the current Codex theme, or a copy whose frame colour is multiplied channel by channel by
 * an RGB tint. tinted() keeps the last base, tint and result in shared fields, and is synchronized
 * so those three stay consistent. A cached result is reused only when the base is the same
 * instance and the tint is equal.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.GuiThemes;

/**
 * The current Codex theme, optionally with its frame colour multiplied by a
 * tint.
 */
final class NightTheme {

    private NightTheme() {}

    static CodexTheme current() {
        return GuiThemes.current();
    }

    private static CodexTheme lastBase;

    private static int lastTint = -1;

    private static CodexTheme lastTinted;

    /** The codex theme, multiplied by a school tint. */
    static synchronized CodexTheme tinted(final int tint) {
        final CodexTheme base = current();
        // A negative tint means untinted. The field's starting value of -1 can't equal any tint
        // that reaches the cache check.
        if (tint < 0) return base;
        if (base == lastBase && tint == lastTint) return lastTinted;
        lastBase = base;
        lastTint = tint;
        final int frame = base.frame();
        // Each channel is scaled by tint/255 with integer division: frame 200 and tint 128 give
        // 200 * 128 / 255 = 100. Alpha is then forced opaque.
        final int r = (frame >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255;
        final int gr = (frame >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255;
        final int b = (frame & 0xFF) * (tint & 0xFF) / 255;
        lastTinted = withFrame(base, 0xFF000000 | r << 16 | gr << 8 | b);
        return lastTinted;
    }

    private static CodexTheme withFrame(final CodexTheme d, final int frame) {
        return new CodexTheme(frame, d.frameInner(), d.pageBg(), d.spineShadow(),
            d.title(), d.text(), d.muted(), d.rule(), d.link(), d.linkHover(),
            d.rowSelected(), d.rowHover(), d.calloutBg(), d.calloutBar(),
            d.barTrack(), d.barFill(), d.slotBg(), d.slotOut(), d.slotBorder(),
            d.scrollTrack(), d.scrollThumb(), d.ribbon(), d.error(), d.ink(), d.well(),
            d.bg1(), d.bg2(), d.goldDark(), d.tealDark(), d.wine(),
            d.wineLight(), d.dim(), d.btnTop(), d.btnBottom(), d.ghostTop(), d.ghostBottom());
    }
}
