/*
 * Holds one raw resource ID: the 0x7f110000 base with index zero.
 */
package deviceowner;

public final class R$raw {
    public static final int firebase_common_keep = 0x7f110000;
}
