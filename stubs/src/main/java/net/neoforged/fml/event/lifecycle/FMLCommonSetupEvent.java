// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.event.lifecycle), not served by any registry: common setup, after registration and configs.
package net.neoforged.fml.event.lifecycle;

/** Posted on every mod bus on both sides once registries and configs are loaded. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
