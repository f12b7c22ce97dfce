// Stand-in for Jade (snownee.jade), not served by any registry: the plugin config handed to providers (every option on).
package snownee.jade.api.config;

public interface IPluginConfig {
}
