/*
 * Assigns the nine xml resource IDs from 0x7f150000 upward in name order. As in the other classes,
 * these constants are inlined into the code that reads them.
 */
package deviceowner;

public final class R$xml {
    public static final int device_admin_uses_policies = 0x7f150000;
    public static final int network_security_config = 0x7f150001;
    public static final int pdp_widget_config = 0x7f150002;
    public static final int provider_paths = 0x7f150003;
    /**
     * The standalone_badge names take consecutive IDs from 0x04 to 0x08, with the shortest name
     * first.
     */
    public static final int standalone_badge = 0x7f150004;
    public static final int standalone_badge_gravity_bottom_end = 0x7f150005;
    public static final int standalone_badge_gravity_bottom_start = 0x7f150006;
    public static final int standalone_badge_gravity_top_start = 0x7f150007;
    public static final int standalone_badge_offset = 0x7f150008;
}
