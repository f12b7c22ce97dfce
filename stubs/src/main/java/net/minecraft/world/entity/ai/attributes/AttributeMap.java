// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

/**
 * The attributes of one living entity: those its type's supplier lists, at the supplier's base
 * values. Instances are kept by the attribute itself, so any holder of the same attribute (a
 * registry reference or a mod's deferred holder) finds the same instance.
 */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<Holder<Attribute>> dirty = new HashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.holders().forEach((attribute, holder) -> {
            AttributeInstance instance = new AttributeInstance(holder, i -> dirty.add(i.getAttribute()));
            instance.setBaseValue(supplier.getBaseValue(holder));
            attributes.put(attribute, instance);
        });
        dirty.clear();
    }

    /** The entity's instance of the attribute, or null when the entity does not have it. */
    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attribute == null ? null : attributes.get(attribute.value());
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.containsKey(attribute.value());
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getBaseValue();
    }

    /** Attributes changed since the last call; the owner reacts to them on its tick. */
    public Set<Holder<Attribute>> takeDirty() {
        Set<Holder<Attribute>> out = Set.copyOf(dirty);
        dirty.clear();
        return out;
    }
}
