// Stand-in for Jade (snownee.jade), not served by any registry: a plugin registers its providers on both sides.
package snownee.jade.api;

public interface IWailaPlugin {

    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
