// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.parameters), not served by any registry: the loot parameter sets the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    public static final LootContextParamSet ADVANCEMENT_REWARD = new LootContextParamSet(
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN));
    public static final LootContextParamSet ENTITY = new LootContextParamSet(
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN));
}
