// Stand-in for Minecraft's NBT (net.minecraft.nbt), not served by any registry: a long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) {
        // Always a new tag; Minecraft's LongTag reuses cached instances for small values.
        return new LongTag(data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag other && Long.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }
}
