// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a scroll holding one spell at a level.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class Scroll extends Item {
    public Scroll() {
        super(new Item.Properties());
    }
}
