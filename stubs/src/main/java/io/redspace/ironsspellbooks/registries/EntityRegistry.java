// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's mobs the mod's goals and waves name (the two bosses and the pyromancer), registered by id as plain spell-casting mobs with their monster attributes.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EntityRegistry {
    private EntityRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, IronsSpellbooks.MODID);

    public static final DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> DEAD_KING = mob("dead_king", "blood_slash");
    public static final DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> CITADEL_KEEPER = mob("citadel_keeper", "none");
    public static final DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> PYROMANCER = mob("pyromancer", "firebolt");

    /** The mobs' attributes as monsters; Iron's own come with every living type's. */
    public static void createAttributes(EntityAttributeCreationEvent event) {
        for (var mob : List.of(DEAD_KING, CITADEL_KEEPER, PYROMANCER)) event.put(mob.get(), Monster.createMonsterAttributes().build());
    }

    private static DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> mob(String name, String spell) {
        return ENTITIES.register(name, () -> EntityType.Builder.<AbstractSpellCastingMob>of(
                (type, level) -> new AbstractSpellCastingMob(type, level) {
                    @Override
                    protected AbstractSpell castingSpell() {
                        return SpellRegistry.getSpell(IronsSpellbooks.id(spell));
                    }
                }, MobCategory.MONSTER).sized(0.6F, 1.8F).build(name));
    }
}
