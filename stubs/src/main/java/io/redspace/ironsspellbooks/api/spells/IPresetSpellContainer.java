// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: an item whose stacks get their spell container when first set up.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.world.item.ItemStack;

public interface IPresetSpellContainer {
    void initializeSpellContainer(ItemStack stack);
}
