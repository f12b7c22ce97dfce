/*
 * Turns a sprite location into a texture region with a scaling mode, then draws it at a requested
 * size. Lookups go through a cache that load fills on first use. A few minecraft sprites map to
 * hardcoded regions of shared textures, and the rest take their scaling from an .mcmeta file
 * beside their own png. blit enables blending, then draws by stretching, tiling or nine-slicing;
 * tile and nine-slice cut the area into pieces through repeat and part. Cached entries stay until
 * clear is called.
 */
package dev.zendera.spellatlas.port;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Draws GUI sprites from plain textures. A few vanilla sprites map to fixed regions of the
 *  widgets and creative tab textures; all others follow their own sprites/*.png.mcmeta. */
public final class Sprites {
    private Sprites() {
    }

    private static final ResourceLocation WIDGETS = new ResourceLocation("textures/gui/widgets.png");
    private static final ResourceLocation CREATIVE_TABS =
            new ResourceLocation("textures/gui/container/creative_inventory/tabs.png");

    /**
     * For a standalone png, u and v are 0 and the texture size equals the sprite size, so the
     * whole file is the sprite; built-in entries instead point into a 256x256 atlas.
     */
    private record Info(ResourceLocation texture, String type, int width, int height, int left, int top, int right,
                        int bottom, int u, int v, int textureWidth, int textureHeight) {
    }

    /**
     * One entry per sprite location, including stretch fallbacks from failed metadata reads.
     */
    private static final Map<ResourceLocation, Info> CACHE = new HashMap<>();

    public static void clear() {
        CACHE.clear();
    }

    /** Sprites for the enabled/disabled and focused states. */
    public record WidgetSprites(ResourceLocation enabled, ResourceLocation disabled,
                                ResourceLocation enabledFocused, ResourceLocation disabledFocused) {
        /**
         * The disabled states reuse the enabled sprites, so only focus changes the result.
         */
        public WidgetSprites(ResourceLocation enabled, ResourceLocation focused) {
            this(enabled, enabled, focused, focused);
        }

        /**
         * The focused disabled state falls back to the plain disabled sprite.
         */
        public WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation focused) {
            this(enabled, disabled, focused, disabled);
        }

        public ResourceLocation get(boolean isEnabled, boolean focused) {
            if (isEnabled) {
                return focused ? enabledFocused : enabled;
            }
            return focused ? disabledFocused : disabled;
        }
    }

    private static Info info(ResourceLocation sprite) {
        return CACHE.computeIfAbsent(sprite, Sprites::load);
    }

    private static Info load(ResourceLocation sprite) {
        // These hardcoded regions apply only to minecraft-namespace sprites; other namespaces
        // always go to the mcmeta path.
        if (sprite.m_135827_().equals("minecraft")) {
            switch (sprite.m_135815_()) {
                case "widget/button":
                    // A 200x20 region starting at v 66 of the widgets texture, with 3-pixel
                    // borders.
                    return new Info(WIDGETS, "nine_slice", 200, 20, 3, 3, 3, 3, 0, 66, 256, 256);
                case "widget/button_highlighted":
                    return new Info(WIDGETS, "nine_slice", 200, 20, 3, 3, 3, 3, 0, 86, 256, 256);
                case "widget/button_disabled":
                    return new Info(WIDGETS, "nine_slice", 200, 20, 1, 1, 1, 1, 0, 46, 256, 256);
            }
            String tab = "container/creative_inventory/tab_top_";
            String path = sprite.m_135815_();
            if (path.startsWith(tab)) {
                boolean selected = path.startsWith(tab + "selected_");
                // For tab_top_selected_3 the suffix is 3, so column 2 gives u 52 and v 32. A
                // non-numeric suffix throws out of load before the try block, so nothing is cached
                // for it.
                int column = Integer.parseInt(path.substring(path.lastIndexOf('_') + 1)) - 1;
                return new Info(CREATIVE_TABS, "stretch", 26, 32, 0, 0, 0, 0, column * 26,
                        selected ? 32 : 0, 256, 256);
            }
        }

        ResourceLocation texture =
                new ResourceLocation(sprite.m_135827_(), "textures/gui/sprites/" + sprite.m_135815_() + ".png");
        String type = "stretch";
        int width = 0, height = 0, left = 0, top = 0, right = 0, bottom = 0;
        // Any failure resets the type to stretch, but size or border values read before the
        // failure are kept.
        try {
            Optional<Resource> meta = Minecraft.m_91087_().m_91098_().m_213713_(
                    new ResourceLocation(texture.m_135827_(), texture.m_135815_() + ".mcmeta"));
            if (meta.isPresent()) {
                try (Reader reader = meta.get().m_215508_()) {
                    JsonObject scaling = JsonParser.parseReader(reader).getAsJsonObject()
                            .getAsJsonObject("gui").getAsJsonObject("scaling");
                    type = scaling.get("type").getAsString();
                    width = scaling.has("width") ? scaling.get("width").getAsInt() : 0;
                    height = scaling.has("height") ? scaling.get("height").getAsInt() : 0;
                    JsonElement border = scaling.get("border");
                    // Border is either one number for all four sides or an object with left, top,
                    // right and bottom; when it is absent, all four stay 0.
                    if (border == null || !border.isJsonPrimitive()) {
                        if (border != null) {
                            JsonObject b = border.getAsJsonObject();
                            left = b.get("left").getAsInt();
                            top = b.get("top").getAsInt();
                            right = b.get("right").getAsInt();
                            bottom = b.get("bottom").getAsInt();
                        }
                    } else {
                        left = top = right = bottom = border.getAsInt();
                    }
                }
            }
        } catch (Exception ignored) {
            type = "stretch";
        }
        // Without metadata, width and height stay 0, so the texture size is also 0 and the drawing
        // code falls back.
        return new Info(texture, type, width, height, left, top, right, bottom, 0, 0, width, height);
    }

    /** Draws a sprite at (x, y) sized w x h according to its scaling type. */
    public static void blit(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {
        // Non-positive sizes draw nothing, and the cache is not touched.
        if (w <= 0 || h <= 0) {
            return;
        }
        Info info = info(sprite);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        switch (info.type()) {
            case "nine_slice" -> nineSlice(g, info, x, y, w, h);
            case "tile" -> tile(g, info, x, y, w, h);
            default -> {
                // With no known size, the whole texture is mapped onto w x h by passing w x h as
                // both the region and the texture size.
                if (info.width() > 0 && info.textureWidth() > 0) {
                    g.m_280411_(info.texture(), x, y, w, h, info.u(), info.v(), info.width(), info.height(),
                            info.textureWidth(), info.textureHeight());
                } else {
                    g.m_280411_(info.texture(), x, y, w, h, 0, 0, w, h, w, h);
                }
            }
        }
        RenderSystem.disableBlend();
    }

    /** Draws the w x h region at (u, v) of a sprite at (x, y). */
    public static void blit(GuiGraphics g, ResourceLocation sprite, int spriteW, int spriteH, int u, int v,
                            int x, int y, int w, int h) {
        Info info = info(sprite);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Known sprites offset the caller's u and v by the sprite's origin in its texture;
        // otherwise the caller's spriteW x spriteH serves as the texture size.
        if (info.textureWidth() > 0) {
            g.m_280411_(info.texture(), x, y, w, h, info.u() + u, info.v() + v, w, h,
                    info.textureWidth(), info.textureHeight());
        } else {
            g.m_280411_(info.texture(), x, y, w, h, u, v, w, h, spriteW, spriteH);
        }
        RenderSystem.disableBlend();
    }

    private static void part(GuiGraphics g, Info info, int x, int y, int w, int h, int u, int v, int uw, int vh) {
        // Skips empty pieces, such as borders clamped to 0 or a zero-width centre.
        if (w <= 0 || h <= 0 || uw <= 0 || vh <= 0) {
            return;
        }
        g.m_280411_(info.texture(), x, y, w, h, info.u() + u, info.v() + v, uw, vh,
                info.textureWidth(), info.textureHeight());
    }

    /** Fills the area by repeating the uw x vh uv region at (u, v). */
    private static void repeat(GuiGraphics g, Info info, int x, int y, int w, int h, int u, int v, int uw, int vh) {
        if (uw <= 0 || vh <= 0) {
            return;
        }
        // With w 10 and uw 4, the pieces are 4, 4 and 2 wide; the last one samples only the first
        // 2 texels, so edges are cropped, not squeezed.
        for (int dx = 0; dx < w; dx += uw) {
            int cw = Math.min(uw, w - dx);
            for (int dy = 0; dy < h; dy += vh) {
                int ch = Math.min(vh, h - dy);
                part(g, info, x + dx, y + dy, cw, ch, u, v, cw, ch);
            }
        }
    }

    private static void tile(GuiGraphics g, Info info, int x, int y, int w, int h) {
        repeat(g, info, x, y, w, h, 0, 0, info.width(), info.height());
    }

    /** Nine-slice draw; borders are clamped to half the drawn size. */
    private static void nineSlice(GuiGraphics g, Info info, int x, int y, int w, int h) {
        // For a 3-pixel button border drawn 4 wide, l = min(3, 2) = 2, so the corners shrink and
        // the centre width iw becomes 0.
        int l = Math.min(info.left(), w / 2);
        int r = Math.min(info.right(), w / 2);
        int t = Math.min(info.top(), h / 2);
        int b = Math.min(info.bottom(), h / 2);
        int sw = info.width();
        int sh = info.height();
        // Source centre size uses the unclamped borders; for the 200-wide button this is 200 - 3 -
        // 3 = 194.
        int cw = sw - info.left() - info.right();
        int ch = sh - info.top() - info.bottom();
        int iw = w - l - r;
        int ih = h - t - b;

        // Corners come from the texture's four corners: right and bottom edges are sampled at sw -
        // r and sh - b, using the clamped sizes.
        part(g, info, x, y, l, t, 0, 0, l, t);
        part(g, info, x + w - r, y, r, t, sw - r, 0, r, t);
        part(g, info, x, y + h - b, l, b, 0, sh - b, l, b);
        part(g, info, x + w - r, y + h - b, r, b, sw - r, sh - b, r, b);

        // Top and bottom edges tile the source centre width horizontally across iw; the left and
        // right edges below tile ch vertically.
        repeat(g, info, x + l, y, iw, t, info.left(), 0, cw, t);
        repeat(g, info, x + l, y + h - b, iw, b, info.left(), sh - b, cw, b);
        repeat(g, info, x, y + t, l, ih, 0, info.top(), l, ch);
        repeat(g, info, x + w - r, y + t, r, ih, sw - r, info.top(), r, ch);
        // The centre tiles the cw x ch source centre over the remaining iw x ih area.
        repeat(g, info, x + l, y + t, iw, ih, info.left(), info.top(), cw, ch);
    }
}
