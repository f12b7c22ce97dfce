// Stand-in for Jade (snownee.jade), not served by any registry: a provider that adds tooltip lines for what is looked at.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

public interface IComponentProvider<T extends Accessor<?>> extends IJadeProvider {

    void appendTooltip(ITooltip tooltip, T accessor, IPluginConfig config);
}
