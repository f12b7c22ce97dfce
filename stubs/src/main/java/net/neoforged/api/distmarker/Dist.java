// Stand-in for NeoForge's mod loader FML (net.neoforged.api.distmarker), not served by any registry: the two physical sides.
package net.neoforged.api.distmarker;

/** The physical side a game runs as: the client (with its integrated server) or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
