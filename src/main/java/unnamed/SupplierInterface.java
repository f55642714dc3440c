/*
 * Single-method contract: get returns an Object, as DefaultProvider does.
 */
package unnamed;

public interface SupplierInterface {
    public abstract Object get();
}
