// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.event.lifecycle), not served by any registry: client setup, after common setup.
package net.neoforged.fml.event.lifecycle;

/** Posted on every mod bus on the client only, after FMLCommonSetupEvent. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
