/*
 * Registers the mod's custom sound events in a deferred register, one public holder per event,
 * each created through sound(), whose name serves as both the registry path and the sound id.
 */
package dev.zendera.spellatlas;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom sound events. */
public final class Sounds {
	/**
	 * Declared above the holders because static fields initialize in order, so sound() must find
	 * the register already built.
	 */
	public static final DeferredRegister<SoundEvent> REG =
		DeferredRegister.create(Registries.SOUND_EVENT, "spell_atlas");

	private Sounds() {}

	public static final DeferredHolder<SoundEvent, SoundEvent> MASTERY_RANK_UP = sound("mastery_rank_up");
	public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_OPEN = sound("rift_open");
	public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_CLOSE = sound("rift_close");
	public static final DeferredHolder<SoundEvent, SoundEvent> FAMILIAR_CAST = sound("familiar_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> NEMESIS_DEFEATED = sound("nemesis_defeated");
	public static final DeferredHolder<SoundEvent, SoundEvent> MAGIC_CIRCLE = sound("magic_circle");

	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		// A variable-range event has its hearing range scale with the volume it is played at.
		return REG.register(name, () -> SoundEvent.createVariableRangeEvent(
			ResourceLocation.fromNamespaceAndPath("spell_atlas", name)));
	}
}
