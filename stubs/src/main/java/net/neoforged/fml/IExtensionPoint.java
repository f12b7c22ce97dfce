// Stand-in for NeoForge's mod loader FML (net.neoforged.fml), not served by any registry: the marker of a mod's extension points.
package net.neoforged.fml;

/** An extension a mod registers with its ModContainer, looked up by its interface. */
public interface IExtensionPoint {
}
