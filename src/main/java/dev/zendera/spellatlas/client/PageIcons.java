package dev.zendera.spellatlas.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Page icons: either a {@code .png} texture path or an item id.
 */
final class PageIcons {

    static final int SIZE = 12;

    /**
     * Keyed by the raw icon string. Hits and misses stay cached until reset().
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /** Cached as a terminal so a missing texture costs one lookup, not a probe per frame. */
    private static final ResourceLocation NONE =
        ResourceLocation.fromNamespaceAndPath("spell_atlas", "none");

    private PageIcons() {}

    /** Whether {@code icon} names a texture rather than an item. */
    static boolean isTexture(final String icon) {
        // Null is never a texture.
        return icon != null && icon.endsWith(".png");
    }

    /**
     * The texture an icon names, when it names one that exists; otherwise
     * {@code null}.
     */
    static ResourceLocation texture(final String icon) {
        if (!isTexture(icon)) return null;
        final ResourceLocation rl = CACHE.computeIfAbsent(icon, k -> {
            // tryParse yields null for a malformed path, and that is cached as a miss.
            final ResourceLocation parsed = ResourceLocation.tryParse(k);
            final boolean present = parsed != null
                && Minecraft.getInstance().getResourceManager().getResource(parsed).isPresent();
            return present ? parsed : NONE;
        });
        return rl == NONE ? null : rl;
    }

    /** Drop cached lookups, including misses. */
    static void reset() {
        // Call this after resources change, so textures that were missing before can be found.
        CACHE.clear();
    }

    /**
     * The texture icon at {@code (x, y)}. Returns {@code false} and draws
     * nothing when the icon names no texture or the file is missing.
     */
    static boolean blit(final GuiGraphics g, final String icon, final int x, final int y) {
        final ResourceLocation rl = texture(icon);
        if (rl == null) return false;
        // Draws the whole texture scaled into a SIZE by SIZE square, whatever its pixel size.
        g.blit(rl, x, y, 0, 0, SIZE, SIZE, SIZE, SIZE);
        return true;
    }

    /** Draws the icon in a 16px slot: a centred texture, or the item. */
    static void draw16(final GuiGraphics g, final String icon, final int x, final int y) {
        if (isTexture(icon)) {
            // A missing texture falls back to a chronicle item.
            if (!blit(g, icon, x + 2, y + 2)) {
                g.renderItem(ItemIcons.stack("irons_spellbooks:chronicle"), x, y);
            }
            return;
        }
        g.renderItem(ItemIcons.stack(icon), x, y);
    }
}
