/*
 * Exposes a single shared INSTANCE whose get fetches SettingsRegistry.getInstance on each call
 * instead of caching it.
 */
package unnamed;

/**
 * Supplies the [SettingsRegistry] instance.
 */
public final class ClientSupplier implements Supplier {
    public static final ClientSupplier INSTANCE = new ClientSupplier();

    @Override
    public final Object get() {
        ConfigGroup group = ConfigConstants.group;
        return SettingsRegistry.getInstance();
    }
}
