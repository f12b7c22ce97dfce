// Stand-in for JEI (mezz.jei), not served by any registry: JEI starts when the player joins a world and stops when they leave; its overlay is drawn beside container screens.
package mezz.jei.neoforge;

import mezz.jei.library.JeiRuntime;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "jei", value = Dist.CLIENT)
public final class JeiLifecycle {

    private JeiLifecycle() {
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        JeiRuntime.start();
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (event.getScreen() instanceof AbstractContainerScreen<?> screen) JeiRuntime.drawOverlay(screen);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        JeiRuntime.stop();
    }
}
