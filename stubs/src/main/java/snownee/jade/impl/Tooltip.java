// Stand-in for Jade (snownee.jade), not served by any registry: the lines providers added, each with its provider's tag.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.ITooltip;

public final class Tooltip implements ITooltip {

    public record Line(Component text, ResourceLocation tag) {}

    private final List<Line> lines = new ArrayList<>();

    @Override
    public void add(Component component, ResourceLocation tag) {
        lines.add(new Line(component, tag));
    }

    public List<Line> lines() {
        return lines;
    }
}
