// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.event), not served by any registry: the marker of events posted on a mod's own bus.
package net.neoforged.fml.event;

/** Events with this marker are posted on each mod's bus, never on NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
