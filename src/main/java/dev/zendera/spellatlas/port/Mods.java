package dev.zendera.spellatlas.port;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Attribute modifier helpers keyed by resource id. Each id maps to a deterministic UUID
 * via {@link #uuid}, so modifiers can be looked up and removed by id.
 */
public final class Mods {
    private Mods() {}

    public static UUID uuid(ResourceLocation id) {
        // Name-based UUIDs let the same id always map to the same UUID across restarts. The prefix
        // keeps these apart from UUIDs hashed from the bare id string.
        return UUID.nameUUIDFromBytes(("spell_atlas_modifier:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /** Builds a modifier with a deterministic UUID; its name is the resource id string, so
     * the id round-trips back through {@link #id}. */
    public static AttributeModifier of(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        return new AttributeModifier(uuid(id), id.toString(), amount, operation);
    }

    /** The resource id of a modifier — from its (namespaced) name, or a
     * {@code minecraft:uuid/<uuid>} fallback for other modifiers. */
    public static ResourceLocation id(AttributeModifier modifier) {
        ResourceLocation id = ResourceLocation.m_135820_(modifier.m_22214_());
        // Only names containing an explicit ':' are taken as ids. Any other name falls back to the
        // uuid form.
        return id != null && modifier.m_22214_().contains(":")
                ? id
                : new ResourceLocation("minecraft", "uuid/" + modifier.m_22209_());
    }

    public static AttributeModifier get(AttributeInstance instance, ResourceLocation id) {
        // Matched by uuid only, so a modifier with the same uuid but another name is still found.
        return instance.m_22111_(uuid(id));
    }

    public static boolean has(AttributeInstance instance, ResourceLocation id) {
        return instance.m_22111_(uuid(id)) != null;
    }

    public static void remove(AttributeInstance instance, ResourceLocation id) {
        instance.m_22120_(uuid(id));
    }

    /** Replaces any modifier sharing the uuid, then adds {@code modifier} transient. */
    public static void addOrUpdateTransient(AttributeInstance instance, AttributeModifier modifier) {
        // Removing by uuid first lets a modifier already present under that uuid be replaced
        // rather than clash with the new one.
        instance.m_22120_(modifier.m_22209_());
        instance.m_22118_(modifier);
    }

    /** Replaces any modifier sharing the uuid, then adds {@code modifier} permanent. */
    public static void addOrReplacePermanent(AttributeInstance instance, AttributeModifier modifier) {
        instance.m_22120_(modifier.m_22209_());
        instance.m_22125_(modifier);
    }

    /** Adds {@code modifier} permanent, replacing any sharing the uuid. */
    public static void addPermanent(AttributeInstance instance, AttributeModifier modifier) {
        instance.m_22120_(modifier.m_22209_());
        // Same remove-then-add order as addOrReplacePermanent.
        instance.m_22125_(modifier);
    }
}
