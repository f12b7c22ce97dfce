// Stand-in for Minecraft 1.21.1 (net.minecraft.advancements.critereon), not served by any registry: the player conditions of a criterion.
package net.minecraft.advancements.critereon;

/** Read from a criterion's "player" field; the stand-in keeps no conditions. */
public class ContextAwarePredicate {
}
