// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.parameters), not served by any registry: the parameters a kind of loot roll needs.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(Set<LootContextParam<?>> required) {
}
