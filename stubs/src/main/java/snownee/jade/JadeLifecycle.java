// Stand-in for Jade (snownee.jade), not served by any registry: Jade loads its plugins during the mods' common setup.
package snownee.jade;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "jade")
public final class JadeLifecycle {

    private JadeLifecycle() {
    }

    @SubscribeEvent
    public static void onSetup(FMLCommonSetupEvent event) {
        Jade.loadPlugins();
    }
}
