// Stand-in for Minecraft's client (net.minecraft.client.gui), not served by any registry: a font with fixed metrics (a width per character, lines 9 high) that wraps and measures styled text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    private static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    /** The advance of one character in GUI pixels, as in the game's default font; bold adds one. */
    public static int advance(int codePoint, boolean bold) {
        // A fixed width table, unlike the game, which takes each advance from the glyphs of the
        // loaded font resources; a character not listed counts as 6, or 9 in the range that starts
        // at U+2E80.
        int w = switch (codePoint) {
            case '\n' -> 0;
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case '`', 'l' -> 3;
            case ' ', 'I', '[', ']', 't' -> 4;
            case '"', '(', ')', '*', '<', '>', 'f', 'k', '{', '}' -> 5;
            case '@', '~' -> 7;
            default -> codePoint >= 0x2E80 && codePoint < 0xFFFF ? 9 : 6;
        };
        return w > 0 && bold ? w + 1 : w;
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp, false);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(FormattedText text) {
        return width(runs(text));
    }

    public int width(FormattedCharSequence text) {
        // Only a line built by this font's wrap is measured; any other sequence gives 0, unlike
        // the game, which measures any FormattedCharSequence.
        return text instanceof Line line ? width(line.runs) : 0;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return this.plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with tail, end) of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int w = 0;
        if (tail) {
            int i = text.length();
            while (i > 0) {
                int cp = text.codePointBefore(i);
                int cw = advance(cp, false);
                if (w + cw > maxWidth) {
                    break;
                }
                w += cw;
                i -= Character.charCount(cp);
            }
            return text.substring(i);
        }
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int cw = advance(cp, false);
            if (w + cw > maxWidth) {
                break;
            }
            w += cw;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Word-wrapped lines no wider than the width (a longer word is cut); a newline always breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Line line : wrap(runs(text), maxWidth)) {
            lines.add(line);
        }
        return lines;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return this.lineHeight * wrap(List.of(new Run(Style.EMPTY, text)), maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return this.lineHeight * wrap(runs(text), maxWidth).size();
    }

    public StringSplitter getSplitter() {
        return this.splitter;
    }

    /** Text in the 3D world is not painted; it is recorded as one quad per character in the buffer. */
    public int drawInBatch(FormattedText text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return this.drawInBatch(new Line(runs(text)), x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return this.drawInBatch(new Line(List.of(new Run(Style.EMPTY, text))), x, y, color, dropShadow, pose, buffers,
                mode, backgroundColor, packedLight);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // POLYGON_OFFSET is drawn as NORMAL here, and backgroundColor is ignored, unlike the game,
        // which has its own polygon-offset text type and fills a background behind the text when
        // that color is not 0.
        VertexConsumer vc = buffers.getBuffer(mode == DisplayMode.SEE_THROUGH
                ? RenderType.textSeeThrough(DEFAULT_FONT) : RenderType.text(DEFAULT_FONT));
        float at = x;
        if (text instanceof Line line) {
            for (Run run : line.runs) {
                for (int i = 0; i < run.text.length(); ) {
                    int cp = run.text.codePointAt(i);
                    int cw = advance(cp, run.style.isBold());
                    // Each character gets a plain quad 8 high with no texture coordinates, and no
                    // shadow copy is recorded even with dropShadow, which only adds 1 to the
                    // returned x; the game draws textured glyphs and a shadow pass.
                    vc.addVertex(pose, at, y, 0).setColor(color).setLight(packedLight);
                    vc.addVertex(pose, at, y + 8, 0).setColor(color).setLight(packedLight);
                    vc.addVertex(pose, at + cw, y + 8, 0).setColor(color).setLight(packedLight);
                    vc.addVertex(pose, at + cw, y, 0).setColor(color).setLight(packedLight);
                    at += cw;
                    i += Character.charCount(cp);
                }
            }
        }
        return (int) at + (dropShadow ? 1 : 0);
    }

    // ---- styled runs and lines ----------------------------------------------------------------

    /** A stretch of text in one style. */
    record Run(Style style, String text) {
    }

    static List<Run> runs(FormattedText text) {
        List<Run> runs = new ArrayList<>();
        text.visit((style, s) -> {
            if (!s.isEmpty()) {
                runs.add(new Run(style, s));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return runs;
    }

    static int width(List<Run> runs) {
        int w = 0;
        for (Run run : runs) {
            boolean bold = run.style.isBold();
            for (int i = 0; i < run.text.length(); ) {
                int cp = run.text.codePointAt(i);
                w += advance(cp, bold);
                i += Character.charCount(cp);
            }
        }
        return w;
    }

    /** Breaks the runs into lines: at the last space before the width, mid-word when a word alone is wider. */
    static List<Line> wrap(List<Run> runs, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (Run run : runs) {
            run.text.codePoints().forEach(cp -> {
                cps.add(cp);
                styles.add(run.style);
            });
        }
        List<Line> lines = new ArrayList<>();
        int n = cps.size();
        int start = 0;
        while (start < n) {
            int w = 0;
            int lastSpace = -1;
            int i = start;
            while (i < n) {
                int cp = cps.get(i);
                if (cp == '\n') {
                    break;
                }
                int cw = advance(cp, styles.get(i).isBold());
                if (w + cw > maxWidth && i > start) {
                    break;
                }
                if (cp == ' ') {
                    lastSpace = i;
                }
                w += cw;
                i++;
            }
            if (i >= n) {
                lines.add(line(cps, styles, start, n));
                start = n;
            } else if (cps.get(i) == '\n') {
                lines.add(line(cps, styles, start, i));
                start = i + 1;
                if (start == n) {
                    lines.add(new Line(List.of()));
                }
            } else if (cps.get(i) == ' ') {
                lines.add(line(cps, styles, start, i));
                start = i + 1;
            } else if (lastSpace > start) {
                lines.add(line(cps, styles, start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.add(line(cps, styles, start, i));
                start = i;
            }
        }
        if (lines.isEmpty()) {
            lines.add(new Line(List.of()));
        }
        return lines;
    }

    private static Line line(List<Integer> cps, List<Style> styles, int from, int to) {
        List<Run> runs = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        Style current = null;
        for (int i = from; i < to; i++) {
            if (current != null && !styles.get(i).equals(current)) {
                runs.add(new Run(current, sb.toString()));
                sb.setLength(0);
            }
            current = styles.get(i);
            sb.appendCodePoint(cps.get(i));
        }
        if (current != null && !sb.isEmpty()) {
            runs.add(new Run(current, sb.toString()));
        }
        return new Line(runs);
    }

    /** One wrapped line: styled runs, drawn by GuiGraphics. */
    static final class Line implements FormattedCharSequence {
        final List<Run> runs;

        Line(List<Run> runs) {
            this.runs = runs;
        }

        FormattedText asText() {
            List<Run> copy = List.copyOf(this.runs);
            return new FormattedText() {
                @Override
                public <T> Optional<T> visit(ContentConsumer<T> acceptor) {
                    for (Run run : copy) {
                        Optional<T> result = acceptor.accept(run.text);
                        if (result.isPresent()) {
                            return result;
                        }
                    }
                    return Optional.empty();
                }

                @Override
                public <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style style) {
                    for (Run run : copy) {
                        Optional<T> result = acceptor.accept(run.style.applyTo(style), run.text);
                        if (result.isPresent()) {
                            return result;
                        }
                    }
                    return Optional.empty();
                }

                @Override
                public String toString() {
                    return Line.this.toString();
                }
            };
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Run run : this.runs) {
                sb.append(run.text);
            }
            return sb.toString();
        }
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
