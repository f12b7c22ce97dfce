// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: the stacks of one slot type.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {

    IDynamicStackHandler getStacks();
}
