// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources), not served by any registry: something that reads data on every reload.
package net.minecraft.server.packs.resources;

/**
 * The real interface reloads in stages on worker threads; here a reload is one call on the
 * server's thread.
 */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
