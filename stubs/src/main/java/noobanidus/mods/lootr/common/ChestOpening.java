// Stand-in for Lootr (noobanidus.mods.lootr), not served by any registry: a right-click on a Lootr chest opens it for that player, once the click's event has run.
package noobanidus.mods.lootr.common;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import noobanidus.mods.lootr.common.block.entity.LootrChestBlockEntity;

@EventBusSubscriber(modid = "lootr")
public final class ChestOpening {

    private ChestOpening() {
    }

    /** Last, as the chest's own use comes after the event: the clicking player is an opener from now on. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof LootrChestBlockEntity chest) chest.open(player);
    }
}
