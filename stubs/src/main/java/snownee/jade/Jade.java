// Stand-in for Jade (snownee.jade), not served by any registry: loads the @WailaPlugin classes and builds an entity's tooltip.
package snownee.jade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.impl.EntityAccessorImpl;
import snownee.jade.impl.Tooltip;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.impl.WailaCommonRegistration;

/**
 * Jade's part: find the classes annotated @WailaPlugin in the mods (the classpath entries holding
 * META-INF/neoforge.mods.toml), construct each whose mod is loaded, call register and
 * registerClient; then, for a looked-at entity, run the server data providers and hand their data
 * to the tooltip providers.
 */
public final class Jade {

    private static final IPluginConfig CONFIG = new IPluginConfig() {};
    private static List<IWailaPlugin> plugins;

    private Jade() {
    }

    /** Loads and registers the plugins once; later calls return the same list. */
    public static synchronized List<IWailaPlugin> loadPlugins() {
        if (plugins != null) return plugins;
        List<IWailaPlugin> found = new ArrayList<>();
        for (String name : ModLoader.annotatedClasses(WailaPlugin.class)) {
            try {
                Class<?> type = Class.forName(name, true, Jade.class.getClassLoader());
                String modId = type.getAnnotation(WailaPlugin.class).value();
                if (!modId.isEmpty() && !ModList.get().isLoaded(modId)) continue;
                found.add((IWailaPlugin) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Jade: cannot load plugin " + name, e);
            }
        }
        for (IWailaPlugin plugin : found) plugin.register(WailaCommonRegistration.instance());
        for (IWailaPlugin plugin : found) plugin.registerClient(WailaClientRegistration.instance());
        plugins = List.copyOf(found);
        return plugins;
    }

    /** The server data the registered providers write for the entity, as the server sends it. */
    public static CompoundTag serverData(Player player, Entity entity) {
        loadPlugins();
        CompoundTag data = new CompoundTag();
        EntityAccessor accessor = new EntityAccessorImpl(player, entity, new CompoundTag());
        for (IServerDataProvider<EntityAccessor> provider : WailaCommonRegistration.instance().entityDataProviders(entity)) {
            provider.appendServerData(data, accessor);
        }
        return data;
    }

    /** The tooltip lines for the entity, the server data included. */
    public static Tooltip tooltip(Player player, Entity entity) {
        CompoundTag data = serverData(player, entity).copy();
        EntityAccessor accessor = new EntityAccessorImpl(player, entity, data);
        Tooltip tooltip = new Tooltip();
        for (IEntityComponentProvider provider : WailaClientRegistration.instance().entityProviders(entity)) {
            provider.appendTooltip(tooltip, accessor, CONFIG);
        }
        return tooltip;
    }
}
