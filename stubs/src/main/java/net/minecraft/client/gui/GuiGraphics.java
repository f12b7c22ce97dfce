// Stand-in for Minecraft's client (net.minecraft.client.gui), not served by any registry: paints the GUI onto a java.awt image through Java2D (fills, gradients, text, outlines; textures and items as flat placeholders).
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Paints GUI calls onto a BufferedImage through Java2D, unlike Minecraft, which draws through
 * OpenGL vertex buffers. Each drawing method calls prepare, which sets the transform to the GUI
 * scale times the pose's 2D part and clips to the top scissor rectangle. Shapes are then painted
 * in call order. Colours pass through color, which multiplies them by RenderSystem's shader
 * colour. Text is laid out by Font's per-character advances and drawn glyph by glyph, while
 * textures and items become flat placeholders.
 */
public class GuiGraphics {
    private static final Map<Integer, java.awt.Font> AWT_FONTS = new HashMap<>();
    /** The ink bounds of each glyph, by style and character. */
    private static final Map<Integer, Rectangle2D> INK = new HashMap<>();
    /** Set once Java2D text drawing has failed (no fonts on the machine); glyphs are then drawn as blocks. */
    private static boolean noFonts;

    private final Minecraft minecraft;
    private final Graphics2D g2;
    private final double scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissorStack = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource bufferSource;

    /** A painter over the image, with GUI coordinates scaled by the window's GUI scale. */
    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.g2 = image.createGraphics();
        this.scale = minecraft.getWindow().getGuiScale();
        this.bufferSource = minecraft.renderBuffers().bufferSource();
        this.g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        this.g2.setComposite(AlphaComposite.SrcOver);
    }

    public int guiWidth() {
        return this.minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return this.minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return this.pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return this.bufferSource;
    }

    /** Frees the Java2D painter; the frame is done. */
    public void close() {
        this.g2.dispose();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    // ---- shapes ------------------------------------------------------------------------------

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        this.fill(minX, minY, maxX, maxY, 0, color);
    }

    /**
     * The z argument is ignored, and prepare drops the pose's z translation, so a later call
     * covers an earlier one whatever its depth; Minecraft puts z into the vertex positions
     * instead.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        if (minX > maxX) {
            int t = minX;
            minX = maxX;
            maxX = t;
        }
        if (minY > maxY) {
            int t = minY;
            minY = maxY;
            maxY = t;
        }
        this.prepare();
        this.g2.setColor(this.color(color));
        this.g2.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        this.fillGradient(x1, y1, x2, y2, 0, colorFrom, colorTo);
    }

    /** Top to bottom, colorFrom to colorTo. */
    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {
        this.prepare();
        this.g2.setPaint(new GradientPaint(0, y1, this.color(colorFrom), 0, y2, this.color(colorTo)));
        this.g2.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
        this.g2.setPaint(null);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        this.fill(x, y, x + width, y + 1, color);
        this.fill(x, y + height - 1, x + width, y + height, color);
        this.fill(x, y + 1, x + 1, y + height - 1, color);
        this.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- scissor -----------------------------------------------------------------------------

    /** Clips later painting to the rectangle (GUI coordinates through the current pose), within any outer clip. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Matrix4f m = this.pose.last().pose();
        float ax = m.m00() * minX + m.m10() * minY + m.m30();
        float ay = m.m01() * minX + m.m11() * minY + m.m31();
        float bx = m.m00() * maxX + m.m10() * maxY + m.m30();
        float by = m.m01() * maxX + m.m11() * maxY + m.m31();
        int px0 = (int) Math.floor(Math.min(ax, bx) * this.scale);
        int py0 = (int) Math.floor(Math.min(ay, by) * this.scale);
        int px1 = (int) Math.ceil(Math.max(ax, bx) * this.scale);
        int py1 = (int) Math.ceil(Math.max(ay, by) * this.scale);
        Rectangle rect = new Rectangle(px0, py0, Math.max(0, px1 - px0), Math.max(0, py1 - py0));
        Rectangle outer = this.scissorStack.peekLast();
        if (outer != null) {
            rect = rect.intersection(outer);
            if (rect.width < 0 || rect.height < 0) {
                rect = new Rectangle(rect.x, rect.y, 0, 0);
            }
        }
        this.scissorStack.addLast(rect);
    }

    public void disableScissor() {
        if (this.scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        this.scissorStack.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        Rectangle clip = this.scissorStack.peekLast();
        return clip == null || clip.contains(x * this.scale, y * this.scale);
    }

    // ---- text --------------------------------------------------------------------------------

    public int drawString(Font font, String text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return this.drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        return this.drawRuns(List.of(new Font.Run(Style.EMPTY, text)), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return this.drawRuns(Font.runs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return this.drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    /**
     * Only a Font.Line is drawn; any other FormattedCharSequence paints nothing and returns x
     * (plus 1 with shadow), whereas Minecraft draws any sequence.
     */
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return this.drawRuns(text instanceof Font.Line line ? line.runs : List.of(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        this.drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        this.drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        this.drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /** The text wrapped to the width, one line every 9 pixels, without shadow. */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            this.drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /** Paints each character at its metric advance; a style colour replaces the colour's RGB, not its alpha. */
    private int drawRuns(List<Font.Run> runs, float x, float y, int color, boolean dropShadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (dropShadow) {
            int shadow = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
            this.paintRuns(runs, x + 1, y + 1, shadow, true);
        }
        return (int) this.paintRuns(runs, x, y, color, false) + (dropShadow ? 1 : 0);
    }

    private float paintRuns(List<Font.Run> runs, float x, float y, int color, boolean shadow) {
        this.prepare();
        float at = x;
        for (Font.Run run : runs) {
            Style style = run.style();
            int argb = color;
            TextColor tc = style.getColor();
            if (tc != null) {
                int rgb = tc.getValue();
                if (shadow) {
                    rgb = (rgb & 0xFCFCFC) >> 2;
                }
                argb = color & 0xFF000000 | rgb;
            }
            boolean bold = style.isBold();
            this.g2.setColor(this.color(argb));
            java.awt.Font awt = awtFont((bold ? java.awt.Font.BOLD : 0) | (style.isItalic() ? java.awt.Font.ITALIC : 0));
            float runStart = at;
            for (int i = 0; i < run.text().length(); ) {
                int cp = run.text().codePointAt(i);
                int cw = Font.advance(cp, bold);
                if (cp != ' ' && cp != '\n') {
                    this.glyph(awt, cp, at, y, cw);
                }
                at += cw;
                i += Character.charCount(cp);
            }
            if (style.isUnderlined()) {
                this.g2.fill(new Rectangle2D.Float(runStart, y + 8, at - runStart, 1));
            }
            if (style.isStrikethrough()) {
                this.g2.fill(new Rectangle2D.Float(runStart, y + 3.5F, at - runStart, 1));
            }
        }
        return at;
    }

    /**
     * One character on the baseline 7 below y: its ink centred in the character's advance, and
     * squeezed sideways when wider than the advance allows.
     */
    private void glyph(java.awt.Font awt, int cp, float x, float y, int advance) {
        if (!noFonts) {
            try {
                String s = new String(Character.toChars(cp));
                Rectangle2D ink = INK.computeIfAbsent(awt.getStyle() << 21 | cp,
                        k -> awt.createGlyphVector(this.g2.getFontRenderContext(), s).getVisualBounds());
                float room = Math.max(1, advance - 1);
                float scale = ink.getWidth() > room ? (float) (room / ink.getWidth()) : 1F;
                float pad = (float) Math.max(0, (room - ink.getWidth()) / 2);
                AffineTransform saved = this.g2.getTransform();
                this.g2.setFont(awt);
                this.g2.translate(x + pad, y + 7);
                this.g2.scale(scale, 1);
                this.g2.drawString(s, (float) -ink.getX(), 0);
                this.g2.setTransform(saved);
                return;
            } catch (RuntimeException | Error e) {
                noFonts = true;
            }
        }
        this.g2.fill(new Rectangle2D.Float(x, y + 1, Math.max(1, advance - 1), 6));
    }

    private static java.awt.Font awtFont(int style) {
        return AWT_FONTS.computeIfAbsent(style, s -> new java.awt.Font(java.awt.Font.SANS_SERIF, s, 9));
    }

    // ---- textures, sprites and items (flat placeholders) --------------------------------------

    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
        this.placeholder(texture, x, y, width, height);
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
        this.placeholder(texture, x, y, width, height);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        this.placeholder(texture, x, y, width, height);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        this.placeholder(sprite, x, y, width, height);
    }

    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int uPosition, int vPosition,
            int x, int y, int uWidth, int vHeight) {
        this.placeholder(sprite, x, y, uWidth, vHeight);
    }

    /** A flat grey rectangle, its shade taken from the texture's name, with a darker rim. */
    private void placeholder(ResourceLocation texture, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int grey = 0x70 + (texture.toString().hashCode() & 0x3F);
        this.fill(x, y, x + width, y + height, 0xFF000000 | grey << 16 | grey << 8 | grey);
        if (width >= 4 && height >= 4) {
            int rim = grey - 0x30;
            this.renderOutline(x, y, width, height, 0xFF000000 | rim << 16 | rim << 8 | rim);
        }
    }

    /**
     * Draws a square tinted by the hash of the hover name instead of the item's model, so stacks
     * with the same name look alike.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        int hash = stack.getHoverName().getString().hashCode();
        int rgb = Color.HSBtoRGB((hash & 0xFF) / 255F, 0.45F, 0.85F) & 0xFFFFFF;
        this.fill(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | rgb);
        this.renderOutline(x + 2, y + 2, 12, 12, 0xFF000000 | (rgb & 0xFEFEFE) >> 1);
    }

    /** The stack's count in the slot's lower right corner when above one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Draws only the count; Minecraft also draws the durability bar and cooldown overlay here.
        if (stack != null && !stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            this.drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    // ---- tooltips ----------------------------------------------------------------------------

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        this.renderTooltipLines(font, ItemStack.EMPTY, toLines(font, lines), mouseX, mouseY);
    }

    /** An item's tooltip: its lines (Screen.getTooltipFromItem). */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        this.renderTooltipLines(font, stack, toLines(font, Screen.getTooltipFromItem(this.minecraft, stack)), mouseX, mouseY);
    }

    private static List<FormattedCharSequence> toLines(Font font, List<? extends FormattedText> texts) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText text : texts) {
            lines.add(new Font.Line(Font.runs(text)));
        }
        return lines;
    }

    /** A box beside the mouse (kept on screen) with RenderTooltipEvent.Color's colours, then the lines. */
    private void renderTooltipLines(Font font, ItemStack stack, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, font.width(line));
        }
        int h = lines.size() == 1 ? 8 : 10 * lines.size();
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w + 4 > this.guiWidth()) {
            x = Math.max(4, mouseX - 16 - w);
        }
        if (y + h + 3 > this.guiHeight()) {
            y = this.guiHeight() - h - 3;
        }
        y = Math.max(4, y);
        RenderTooltipEvent.Color colors = NeoForge.EVENT_BUS.post(
                new RenderTooltipEvent.Color(stack, 0xF0100010, 0x505000FF, 0x5028007F));
        int bg = colors.getBackground();
        this.pose.pushPose();
        this.pose.translate(0, 0, 400);
        this.fill(x - 3, y - 4, x + w + 3, y - 3, bg);
        this.fill(x - 3, y + h + 3, x + w + 3, y + h + 4, bg);
        this.fill(x - 3, y - 3, x + w + 3, y + h + 3, bg);
        this.fill(x - 4, y - 3, x - 3, y + h + 3, bg);
        this.fill(x + w + 3, y - 3, x + w + 4, y + h + 3, bg);
        this.fillGradient(x - 3, y - 2, x - 2, y + h + 2, colors.getBorderStart(), colors.getBorderEnd());
        this.fillGradient(x + w + 2, y - 2, x + w + 3, y + h + 2, colors.getBorderStart(), colors.getBorderEnd());
        this.fill(x - 3, y - 3, x + w + 3, y - 2, colors.getBorderStart());
        this.fill(x - 3, y + h + 2, x + w + 3, y + h + 3, colors.getBorderEnd());
        int ly = y;
        for (int i = 0; i < lines.size(); i++) {
            this.drawString(font, lines.get(i), x, ly, 0xFFFFFFFF, true);
            ly += i == 0 ? 12 : 10;
        }
        this.pose.popPose();
    }

    // ---- Java2D state --------------------------------------------------------------------------

    /** Sets the clip (device pixels) and the transform: GUI scale, then the pose's 2D part. */
    private void prepare() {
        this.g2.setTransform(new AffineTransform());
        Rectangle clip = this.scissorStack.peekLast();
        this.g2.setClip(clip);
        Matrix4f m = this.pose.last().pose();
        AffineTransform t = AffineTransform.getScaleInstance(this.scale, this.scale);
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        this.g2.setTransform(t);
    }

    /** The ARGB colour tinted by the shader colour. */
    private Color color(int argb) {
        float[] tint = RenderSystem.getShaderColor();
        int a = Math.round((argb >>> 24) * clamp(tint[3]));
        int r = Math.round((argb >> 16 & 0xFF) * clamp(tint[0]));
        int g = Math.round((argb >> 8 & 0xFF) * clamp(tint[1]));
        int b = Math.round((argb & 0xFF) * clamp(tint[2]));
        return new Color(r, g, b, a);
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

}
