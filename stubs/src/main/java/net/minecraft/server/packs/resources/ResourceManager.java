// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources), not served by any registry: the files of all packs, the later packs on top.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The file of the topmost pack that has it. */
    Optional<Resource> getResource(ResourceLocation location);

    /** The file of every pack that has it, lowest pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The topmost file of every location under the folder that the filter accepts. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
