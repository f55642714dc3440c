/*
 * Shared singleton supplier whose get reads ConfigConstants.group and returns
 * SettingsRegistry.getValue().
 */
package unnamed;

public final class DefaultProvider implements SupplierInterface {

    public static final DefaultProvider INSTANCE = new DefaultProvider();

    @Override
    public final java.lang.Object get() {
        ConfigGroup group = ConfigConstants.group;
        return SettingsRegistry.getValue();
    }
}
