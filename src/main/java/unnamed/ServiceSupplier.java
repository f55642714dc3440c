/*
 * Exposes a single shared INSTANCE whose get fetches ServiceRegistry.getInstance on each call
 * instead of caching it.
 */
package unnamed;

/**
 * Supplies the [ServiceRegistry] instance.
 */
public final class ServiceSupplier implements Supplier {
    public static final ServiceSupplier INSTANCE = new ServiceSupplier();

    @Override
    public final Object get() {
        ConfigGroup group = ConfigConstants.group;
        return ServiceRegistry.getInstance();
    }
}
