// Stand-in for Minecraft's ResourceLocation (net.minecraft.resources), not served by any registry: a namespaced id "namespace:path" with the game's character rules.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import javax.annotation.Nullable;

/**
 * A namespace of [a-z0-9_.-] and a path of [a-z0-9_.-/]. Written as "namespace:path"; text with no
 * colon (or a leading one) takes the "minecraft" namespace.
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatXmap(
            ResourceLocation::read, ResourceLocation::toString);
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.map(ResourceLocation::parse, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Throws IllegalArgumentException if either part holds a character it may not. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // A bad character throws IllegalArgumentException in this stub, whereas the game throws
        // its own ResourceLocationException, a RuntimeException, so handlers written for that type
        // do not apply here.
        return new ResourceLocation(assertValidNamespace(namespace, path), assertValidPath(namespace, path));
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses "namespace:path" or "path"; throws IllegalArgumentException on bad input. */
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        if (colon < 0) {
            return fromNamespaceAndPath(DEFAULT_NAMESPACE, location);
        }
        String namespace = colon == 0 ? DEFAULT_NAMESPACE : location.substring(0, colon);
        return fromNamespaceAndPath(namespace, location.substring(colon + 1));
    }

    /** As parse, but null for bad input. */
    @Nullable
    public static ResourceLocation tryParse(String location) {
        int colon = location.indexOf(':');
        String namespace = colon < 1 ? DEFAULT_NAMESPACE : location.substring(0, colon);
        String path = colon < 0 ? location : location.substring(colon + 1);
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    /**
     * The error text here holds only the input, while the game's adds the message of the parse
     * exception it caught.
     */
    private static DataResult<ResourceLocation> read(String location) {
        ResourceLocation id = tryParse(location);
        return id != null
                ? DataResult.success(id)
                : DataResult.error(() -> "Not a valid resource location: " + location);
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation id
                && this.namespace.equals(id.namespace) && this.path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    /** Orders by path, then by namespace, as the game does. */
    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = this.path.compareTo(other.path);
        return byPath != 0 ? byPath : this.namespace.compareTo(other.namespace);
    }

    private static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!validNamespaceChar(namespace.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' && !validNamespaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9';
    }

    private static String assertValidNamespace(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new IllegalArgumentException(
                    "Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        return namespace;
    }

    private static String assertValidPath(String namespace, String path) {
        if (!isValidPath(path)) {
            throw new IllegalArgumentException(
                    "Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return path;
    }
}
