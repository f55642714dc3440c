/*
 * Holds three mipmap IDs, counted up from 0x7f0f0000 in name order.
 */
package deviceowner;

public final class R$mipmap {
    public static final int ic_launcher = 0x7f0f0000;
    public static final int ic_launcher_foreground = 0x7f0f0001;
    public static final int ic_launcher_round = 0x7f0f0002;
}
