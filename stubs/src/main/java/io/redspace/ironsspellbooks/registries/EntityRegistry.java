// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's mobs the mod's goals and waves name (the two bosses and the pyromancer), registered by id as plain spell-casting mobs.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EntityRegistry {
    private EntityRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, IronsSpellbooks.MODID);

    public static final DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> DEAD_KING = mob("dead_king");
    public static final DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> CITADEL_KEEPER = mob("citadel_keeper");
    public static final DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> PYROMANCER = mob("pyromancer");

    private static DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> mob(String name) {
        return ENTITIES.register(name, () -> EntityType.Builder.<AbstractSpellCastingMob>of(
                (type, level) -> new AbstractSpellCastingMob(type, level) {
                }, MobCategory.MONSTER).sized(0.6F, 1.8F).build(name));
    }
}
