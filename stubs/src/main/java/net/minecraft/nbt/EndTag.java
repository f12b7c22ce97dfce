// Stand-in for Minecraft's NBT (net.minecraft.nbt), not served by any registry: the empty tag that ends a compound; NbtOps' empty value.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return "END";
    }

    @Override
    public void write(DataOutput output) {
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
