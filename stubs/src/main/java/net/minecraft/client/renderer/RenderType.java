// Stand-in for Minecraft's renderer (net.minecraft.client.renderer), not served by any registry: a named render type; 3D drawing only records.
package net.minecraft.client.renderer;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's render types, which carry vertex format, shader and GL state, this one holds
 * only a name and a texture. Two with the same name and texture are equal, so separate factory
 * calls share one buffer.
 */
public class RenderType {
    private final String name;
    @Nullable
    private final ResourceLocation texture;

    protected RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType textBackgroundSeeThrough() {
        return new RenderType("text_background_see_through", null);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return new RenderType("text_see_through", texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }

    public String name() {
        return this.name;
    }

    @Nullable
    public ResourceLocation texture() {
        return this.texture;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof RenderType t && this.name.equals(t.name) && Objects.equals(this.texture, t.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.texture);
    }

    @Override
    public String toString() {
        return this.name + (this.texture != null ? "[" + this.texture + "]" : "");
    }
}
