/*
 * Attaches one throwable as suppressed to another through PlatformSupport, skipping the case where
 * both are the same object.
 */
package unnamed;

public class ThrowableUtilsKt {
    public static final void addSuppressedException(Throwable throwable, Throwable exception) {
        if (throwable != exception) {
            PlatformSupport.throwableSupport.addSuppressed(throwable, exception);
        }
    }
}
