// Stand-in for NeoForge's mod loader SPI (net.neoforged.neoforgespi), not served by any registry: what the loader knows of a mod.
package net.neoforged.neoforgespi.language;

/** A loaded mod's id and the name players see. */
public interface IModInfo {
    String getModId();

    String getDisplayName();
}
