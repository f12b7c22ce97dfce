// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.registries), not served by any registry: fired once on each mod bus by the loader; every DeferredRegister attached to that bus then registers its entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    public RegisterEvent() {
    }
}
