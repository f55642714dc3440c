/*
 * Holds a single plurals ID, which sits at index zero of the 0x7f10 range.
 */
package deviceowner;

public final class R$plurals {
    public static final int mtrl_badge_content_description = 0x7f100000;
}
