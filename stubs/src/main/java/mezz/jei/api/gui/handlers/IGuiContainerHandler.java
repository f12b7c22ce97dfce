// Stand-in for JEI (mezz.jei), not served by any registry: tells JEI which parts of a container screen to keep clear.
package mezz.jei.api.gui.handlers;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {

    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }
}
