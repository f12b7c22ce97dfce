// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: a typed key for data handed to animation handlers.
package software.bernie.geckolib.constant.dataticket;

public final class DataTicket<D> {

    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + ", " + objectType.getSimpleName() + "]";
    }
}
