// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the schools' cast sounds.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SoundRegistry {
    private SoundRegistry() {
    }

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, IronsSpellbooks.MODID);

    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE_CAST = cast("fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> ICE_CAST = cast("ice");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIGHTNING_CAST = cast("lightning");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOLY_CAST = cast("holy");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_CAST = cast("ender");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_CAST = cast("blood");
    public static final DeferredHolder<SoundEvent, SoundEvent> EVOCATION_CAST = cast("evocation");
    public static final DeferredHolder<SoundEvent, SoundEvent> NATURE_CAST = cast("nature");
    public static final DeferredHolder<SoundEvent, SoundEvent> ELDRITCH_CAST = cast("eldritch");

    private static DeferredHolder<SoundEvent, SoundEvent> cast(String school) {
        String name = "cast.generic." + school;
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(IronsSpellbooks.id(name)));
    }
}
