// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component), not served by any registry: the vanilla data component kinds the host uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ItemAttributeModifiers;

public class DataComponents {
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.<ItemAttributeModifiers>builder().build();
}
