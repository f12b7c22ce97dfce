// Stand-in for Jade (snownee.jade), not served by any registry: a tooltip provider for entities.
package snownee.jade.api;

public interface IEntityComponentProvider extends IComponentProvider<EntityAccessor> {
}
