// Stand-in for Curios API (top.theillusivec4.curios), not served by any registry: a kind of curio slot.
package top.theillusivec4.curios.api.type;

public interface ISlotType {

    String getIdentifier();
}
