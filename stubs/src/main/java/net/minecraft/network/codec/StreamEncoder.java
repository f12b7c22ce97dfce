// Stand-in for Minecraft's network codecs (net.minecraft.network.codec), not served by any registry: writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
