// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.damagesource;

/** A kind of damage, as held in the damage type registry. */
public record DamageType(String msgId, float exhaustion) {
}
