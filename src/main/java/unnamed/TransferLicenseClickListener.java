/*
 * Carries the dialog's profile counts and layouts from the moment the dialog was built. On click
 * it passes them, with the clicked view, to LoginActivity's static updateProfileListVisibility,
 * which does all the work.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.zentelix.deviceowner.activities.LoginActivity;

/**
 * Click on "transfer license" in the profile-selection dialog: shows the profile lists again
 * (LoginActivity.updateProfileListVisibility with the values the dialog was built with).
 */
public final class TransferLicenseClickListener implements View.OnClickListener {
    private final LoginActivity activity;
    /**
     * The counts are copied at construction, so this listener does not see a later change in
     * available profiles; the layouts are held by reference.
     */
    private final int subsAvailable;
    private final LinearLayout llSubsProfileList;
    private final int nonSubsAvailable;
    private final LinearLayout llNonSubsProfileList;
    private final LinearLayout llMainSubsNonSubs;
    private final LinearLayout llTransferLicense;

    public TransferLicenseClickListener(LoginActivity activity, int subsAvailable, LinearLayout llSubsProfileList,
            int nonSubsAvailable, LinearLayout llNonSubsProfileList, LinearLayout llMainSubsNonSubs,
            LinearLayout llTransferLicense) {
        this.activity = activity;
        this.subsAvailable = subsAvailable;
        this.llSubsProfileList = llSubsProfileList;
        this.nonSubsAvailable = nonSubsAvailable;
        this.llNonSubsProfileList = llNonSubsProfileList;
        this.llMainSubsNonSubs = llMainSubsNonSubs;
        this.llTransferLicense = llTransferLicense;
    }

    @Override
    public void onClick(View v) {
        LoginActivity.updateProfileListVisibility(activity, subsAvailable, llSubsProfileList, nonSubsAvailable,
                llNonSubsProfileList, llMainSubsNonSubs, llTransferLicense, v);
    }
}
