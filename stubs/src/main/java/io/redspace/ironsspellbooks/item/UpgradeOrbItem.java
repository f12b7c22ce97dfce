// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: an upgrade orb.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class UpgradeOrbItem extends Item {
    public UpgradeOrbItem() {
        super(new Item.Properties());
    }
}
