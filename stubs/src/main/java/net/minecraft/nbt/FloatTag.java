// Stand-in for Minecraft's NBT (net.minecraft.nbt), not served by any registry: a float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "f";
    }

    @Override
    public boolean equals(Object o) {
        // Via Float.compare, NaN equals NaN and 0.0 differs from -0.0; Minecraft's FloatTag uses
        // ==, the reverse.
        return o instanceof FloatTag other && Float.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }
}
