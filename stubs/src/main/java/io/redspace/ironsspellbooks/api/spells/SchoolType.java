// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a school of magic with its name, colour, focus tag and power and resistance attributes.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import org.joml.Vector3f;

public class SchoolType {
    private final ResourceLocation id;
    private final TagKey<Item> focus;
    private final Component displayName;
    /** Read by name through reflection (the mod's SchoolAttributes). */
    private final Holder<Attribute> powerAttribute;
    private final Holder<Attribute> resistanceAttribute;
    private final Holder<SoundEvent> defaultCastSound;
    private final ResourceKey<DamageType> damageType;

    public SchoolType(ResourceLocation id, TagKey<Item> focus, Component displayName,
                      Holder<Attribute> powerAttribute, Holder<Attribute> resistanceAttribute,
                      Holder<SoundEvent> defaultCastSound, ResourceKey<DamageType> damageType) {
        this.id = id;
        this.focus = focus;
        this.displayName = displayName;
        this.powerAttribute = powerAttribute;
        this.resistanceAttribute = resistanceAttribute;
        this.defaultCastSound = defaultCastSound;
        this.damageType = damageType;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** The item tag of this school's focus (rune). */
    public TagKey<Item> getFocus() {
        return focus;
    }

    /** The school's name, coloured with the school's colour. */
    public Component getDisplayName() {
        return displayName;
    }

    /** The school's colour as red, green and blue from 0 to 1. */
    public Vector3f getTargetingColor() {
        int rgb = displayName.getStyle().getColor().getValue();
        return new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }

    public SoundEvent getCastSound() {
        return defaultCastSound.value();
    }

    /** The school's damage type, in the damage type registry. */
    public ResourceKey<DamageType> getDamageType() {
        return damageType;
    }

    /** General spell power times this school's power. */
    public double getPowerFor(LivingEntity entity) {
        return entity.getAttributeValue(AttributeRegistry.SPELL_POWER) * entity.getAttributeValue(powerAttribute);
    }

    /** General spell resistance times this school's resistance. */
    public double getResistanceFor(LivingEntity entity) {
        return entity.getAttributeValue(AttributeRegistry.SPELL_RESIST) * entity.getAttributeValue(resistanceAttribute);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
