// Stand-in for Minecraft's network codecs (net.minecraft.network.codec), not served by any registry: reads a value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
