// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: one curio slot of one entity.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
