/*
 * Gives the two menu resources fixed int IDs, 0x7f0e0000 and 0x7f0e0001, in name order.
 */
package deviceowner;

public final class R$menu {
    public static final int menu_bottom_navigation = 0x7f0e0000;
    public static final int webview_options = 0x7f0e0001;
}
