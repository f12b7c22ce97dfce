// Stand-in for Jade (snownee.jade), not served by any registry: the tooltip providers add lines to.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface ITooltip {

    /** Adds a line, tagged with the id of the provider that adds it. */
    void add(Component component, ResourceLocation tag);
}
