// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: the data tickets GeckoLib fills.
package software.bernie.geckolib.constant;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {

    /** The entity being drawn. */
    public static final DataTicket<Entity> ENTITY = new DataTicket<>("entity", Entity.class);

    private DataTickets() {
    }
}
