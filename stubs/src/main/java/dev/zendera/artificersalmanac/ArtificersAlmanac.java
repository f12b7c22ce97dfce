// Stand-in for Artificer's Almanac (dev.zendera.artificersalmanac), not served by any registry: the mod class: registers the almanac's items the mod shows (the almanac, manasteel ingot).
package dev.zendera.artificersalmanac;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(ArtificersAlmanac.MODID)
public class ArtificersAlmanac {
    public static final String MODID = "artificers_almanac";

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredItem<Item> ALMANAC = ITEMS.register("almanac", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> MANASTEEL_INGOT = ITEMS.register("manasteel_ingot", () -> new Item(new Item.Properties()));

    public ArtificersAlmanac(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
