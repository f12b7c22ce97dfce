// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes an entity type starts with and their base values. */
public class AttributeSupplier {
    private final Map<Attribute, Entry> bases;

    private record Entry(Holder<Attribute> attribute, double base) {}

    private AttributeSupplier(Map<Attribute, Entry> bases) {
        this.bases = Map.copyOf(bases);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return bases.containsKey(attribute.value());
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Entry e = bases.get(attribute.value());
        if (e == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return e.base();
    }

    public double getValue(Holder<Attribute> attribute) {
        return getBaseValue(attribute);
    }

    /** The base values, for a new AttributeMap. */
    Map<Attribute, Holder<Attribute>> holders() {
        Map<Attribute, Holder<Attribute>> out = new LinkedHashMap<>();
        bases.values().forEach(e -> out.put(e.attribute().value(), e.attribute()));
        return out;
    }

    public static class Builder {
        private final Map<Attribute, Entry> bases = new LinkedHashMap<>();

        public Builder() {
        }

        /** Starts from the attributes of an existing supplier. */
        public Builder(AttributeSupplier from) {
            bases.putAll(from.bases);
        }

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double base) {
            bases.put(attribute.value(), new Entry(attribute, base));
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(bases);
        }
    }
}
