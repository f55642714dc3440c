/*
 * Shows a dialog-styled screen with one installed package's details and the actions that can be
 * taken on it. onCreate reads the package and label extras and loads a PackageDetailsInfo. It then
 * looks up the package's cached PackageModel and FavouriteAppRecord rows in Realm, starts an
 * asynchronous size query, wires the buttons and check boxes, and fills the views in
 * populateDetails. The click listeners share the packageName, appName and activityContext fields
 * and hand work either to the system (settings, web search, launch, uninstall, share) or to
 * AppExclusionHelper, AppController preferences and a local broadcast. The check box listeners are
 * registered before populateDetails sets the boxes' state, which is why they ignore changes not
 * made by a press. The Realm instance opened in onCreate lives until onDestroy.
 */
package com.zentelix.deviceowner.detailview;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.bloat.Bloatware;
import com.zentelix.deviceowner.license.LoginServiceBloatware;
import com.zentelix.deviceowner.models.database.FavouriteAppRecord;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.utils.AppInfo;
import com.zentelix.deviceowner.utils.DeviceOwnerUtils;
import com.zentelix.deviceowner.utils.DisplaySettings;

import io.realm.Realm;
import io.realm.RealmQuery;

import unnamed.AppExclusionHelper;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Dialog-style screen with the details of one installed package. It needs non-empty "package_name"
 * and "name" extras, otherwise it finishes without showing anything.
 */
public class PackageDetailDialogActivity extends FragmentActivity {
    /**
     * Replaced in onCreate by the "package_name" extra before any listener can use it.
     */
    private String packageName = "com.google.android.youtube";
    /**
     * Label from the "name" extra; it is used in the title, the web search query and the bloatware
     * report text.
     */
    private String appName = "";
    /**
     * Set by PackageDetailsInfo.load in onCreate; when loading throws, the screen finishes, so
     * populateDetails and the share listener only run with it set.
     */
    private PackageDetailsInfo packageInfo = null;
    private Context activityContext;
    private Button runButton;
    private Button uninstallButton;
    /**
     * Cached row whose packageName matches; it stays null when the database has no such row, and
     * in that case uninstall stays enabled.
     */
    private PackageModel cachedPackage = null;
    /**
     * Saved favorite and widget flags for this package, or null when none are stored;
     * saveCheckedState keeps it in step with the database.
     */
    private FavouriteAppRecord packageSettings = null;
    /**
     * The instance cachedPackage and packageSettings come from. It stays open while the screen
     * lives and is closed in onDestroy.
     */
    private Realm realm;
    /**
     * Last value reported by onWindowFocusChanged, read by onStop.
     */
    private boolean windowFocused = false;
    private CheckBox widgetCheckBox, favoriteCheckBox, disableCheckBox;
    /**
     * Byte counts from the size callback; they stay 0 until it arrives, so the first
     * populateDetails pass may show zero sizes.
     */
    private long codeSize, dataSize;
    private Button clearDataButton;
    private Button reportButton;

    /**
     * Turns the HTML snippets from PackageDetailsInfo into styled text; API 24 and up need an
     * explicit mode, and FROM_HTML_MODE_LEGACY keeps the older single-argument parsing.
     */
    private static Spanned parseHtml(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }


    /**
     * Opens the system app-info page for this package, which the "package:" URI selects. If no
     * settings activity can handle it, the start throws and the error is ignored.
     */
    private final View.OnClickListener openSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                final Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + packageName));
                startActivity(i);
            } catch (final Exception e) {
            }
        }
    };


    /**
     * Starts a web search for the app. With appName "Maps" and packageName "com.example.maps", the
     * query is "What is Maps com.example.maps Android".
     */
    private final View.OnClickListener webSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                final Intent webSearchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                webSearchIntent.putExtra(SearchManager.QUERY, "What is " + appName + " " + packageName + " Android");
                startActivity(webSearchIntent);
            } catch (final Exception e) {
            }
        }
    };

    /**
     * Starts the package's launcher activity in a new task. When getLaunchActivityName finds none,
     * it returns an empty class name and the start throws, which is ignored; populateDetails
     * disables the run button in that case.
     */
    private final View.OnClickListener launchListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                final Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setComponent(new ComponentName(packageName, getLaunchActivityName()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (final Exception e) {
            }
        }
    };

    /**
     * On Android 8.0 and up the uninstall goes through AppExclusionHelper and needs
     * REQUEST_DELETE_PACKAGES; without it the permission is requested, and
     * onRequestPermissionsResult repeats the same call. Earlier versions hand the package to the
     * system uninstall screen.
     */
    private final View.OnClickListener uninstallListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String permissions[] = new String[1];
                permissions[0] = Manifest.permission.REQUEST_DELETE_PACKAGES;
                // Must match the code checked in onRequestPermissionsResult.
                int requestCode = 3033;
                // The permission is checked on each click, so a grant given later takes effect on
                // the next press.
                int permissionStatus = ContextCompat.checkSelfPermission(PackageDetailDialogActivity.this, Manifest.permission.REQUEST_DELETE_PACKAGES);
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    int result = AppExclusionHelper.getInstance().uninstallPackage(packageName, false, activityContext);
                    // Result 1 closes the screen; any other result only shows a toast.
                    if (result == 1) {
                        finish();
                    } else {
                        Toast.makeText(activityContext, "Not supported", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ActivityCompat.requestPermissions(PackageDetailDialogActivity.this, permissions, requestCode);
                }
            } else {
                try {
                    final Uri packageUri = Uri.parse("package:" + packageName);
                    // ACTION_DELETE with a "package:" URI opens the system uninstall confirmation
                    // for that package.
                    final Intent i = new Intent(Intent.ACTION_DELETE, packageUri);
                    startActivity(i);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Clears the package's data through AppExclusionHelper; on result 1 the data size label is set
     * to the plain text "0", not passed through formatSize.
     */
    private final View.OnClickListener clearDataListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            try {
                int result = AppExclusionHelper.getInstance().clearAppData(packageName, activityContext);
                if (result == 1) {
                    final TextView data = (TextView) findViewById(R.id.text_datasize);
                    data.setText("0");

                } else {
                    Toast.makeText(activityContext, "Not supported", Toast.LENGTH_LONG).show();
                }
            } catch (final Exception e) {
            }
        }
    };

    private final View.OnClickListener reportListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            try {
                // infoText ends with a newline so that showReportBloatwareDialog can append its
                // question on a new line.
                final String infoText = "Please help us to identify bloatwares\n" + "Why the app\n" + appName + "(" + packageName + ")\n";
                showReportBloatwareDialog(activityContext, "Report bloatware", infoText);
            } catch (final Exception e) {
            }
        }
    };

    /**
     * Shares the text of packageInfo.getDetails() as plain text through the system chooser.
     */
    private final View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Package Details");
                sendIntent.putExtra(Intent.EXTRA_TEXT, packageInfo.getDetails().toString());
                startActivity(Intent.createChooser(sendIntent, "Share package info"));
            } catch (final Exception e) {
            }
        }
    };

    private final View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            prepareRefresh();
            try {
                final PackageManager pm = activityContext.getPackageManager();
                pm.getPackageInfo(getPackageName(), 0);

            } catch (final Exception e) {
            }
        }
    };

    /**
     * With the "notshow_signature" preference set, the signature match is sent at once; otherwise
     * the don't-ask dialog runs first and sends it after its button is pressed.
     */
    private final View.OnClickListener signatureListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if (AppController.getBooleanPref(activityContext, "notshow_signature")) {
                sendCertificateMatch();
            } else {
                showDontAskAgainDialog("List apps, sharing signature of this app (i.e. List of apps signed with same key)", "notshow_signature");
            }


        }
    };

    /**
     * Shows a message with a skip check box. Pressing the button stores the box state under key,
     * so a true value makes later callers bypass the dialog. Only the "notshow_signature" key goes
     * on to sendCertificateMatch. Closing the dialog any other way stores nothing and sends
     * nothing.
     */
    private void showDontAskAgainDialog(String message, String key) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_dont_ask_again);
        final TextView messageTextView = (TextView) dialog.findViewById(R.id.textView_ask_message);
        messageTextView.setText(message);
        Button dontAskButton = (Button) dialog.findViewById(R.id.button_dontask);
        dontAskButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox_skip);
                AppController.setBooleanPref(activityContext, key, checkBox.isChecked());
                if (key.contentEquals("notshow_signature")) {
                    sendCertificateMatch();
                }
            }
        });
        dialog.show();
    }

    /**
     * Broadcasts the package's certificate serial inside the app under "show_certificate_match"
     * and closes this screen; what is done with the serial is up to the receiver.
     */
    private void sendCertificateMatch() {
        final Intent intent = new Intent("show_certificate_match");
        String certificateSerialNo = AppInfo.getCertificateSerial(packageName, this);
        intent.putExtra("package_certificate", certificateSerialNo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Asks the package manager for code and data sizes through the reflective getPackageSizeInfo.
     * getMethod throws when the method is absent rather than returning null, so that case ends in
     * the Throwable catch with a stack trace.
     */
    private void loadPackageSize(String packageName) {
        final PackageManager pm = getPackageManager();
        try {
            // Hidden platform API, reached through reflection
            final Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", new Class[]{String.class,
                    IPackageStatsObserver.class});
            if (getPackageSizeInfo != null) {
                // Returns without waiting; the sizes come later through onGetStatsCompleted, which
                // overwrites the fields and the two labels.
                getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {

                    @Override
                    public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded) {
                        codeSize = pStats.codeSize;
                        dataSize = pStats.dataSize;
                        // This runs on a binder thread; the labels are set on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((TextView) findViewById(R.id.apk_size)).setText(DeviceOwnerUtils.formatSize(codeSize));
                                    ((TextView) findViewById(R.id.text_datasize)).setText(DeviceOwnerUtils.formatSize(dataSize));
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void prepareRefresh() {
    }

    /**
     * Each listener returns early unless its box is being pressed, so the setChecked calls in
     * populateDetails, which runs after this registration, neither save records nor enable or
     * disable the package. Widget and favorite changes both go to saveCheckedState; the disable
     * box toggles the package's enabled state through AppExclusionHelper.
     */
    private void registerCheckListeners() {
        widgetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!widgetCheckBox.isPressed()) {
                    return;
                }

                saveCheckedState();
            }
        });

        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!favoriteCheckBox.isPressed()) {
                    return;
                }

                saveCheckedState();

            }
        });

        disableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!disableCheckBox.isPressed()) {
                    return;
                }

                AppExclusionHelper helper = AppExclusionHelper.getInstance();
                // Checked means disabled, matching populateDetails, which checks the box when the
                // package is not enabled.
                if (isChecked) {
                    helper.disablePackage(packageName, activityContext);
                } else {
                    helper.enablePackage(packageName, activityContext);
                }

            }
        });
    }

    /**
     * Returns the class name of the package's launch activity, or an empty string when the package
     * manager gives no launch intent or the intent has no component.
     */
    private String getLaunchActivityName() {
        String activityName = "";
        final PackageManager pm = getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(packageName);
        if ((intent != null) && (intent.getComponent() != null)) {
            activityName = intent.getComponent().getClassName();
        }
        return activityName;
    }

    /**
     * With both boxes cleared, no new record is written and an existing record goes through deleteFromRealm().
     * Otherwise a new record built from cachedPackage with both current flags is passed to copyToRealmOrUpdate().
     * packageSettings follows: the stored record, or null once deleted.
     */
    private void saveCheckedState() {
        // A separate default instance is opened for this write and closed at the end; the realm
        // field opened in onCreate stays open.
        Realm writeRealm = Realm.getDefaultInstance();
        writeRealm.beginTransaction();

        // Example: unchecking favorite while widget is already off deletes the stored record;
        // checking either box again writes a new one.
        if (!favoriteCheckBox.isChecked() && !widgetCheckBox.isChecked()) {
            if (packageSettings != null) {
                packageSettings.deleteFromRealm();
                packageSettings = null;
            }

        } else {
            FavouriteAppRecord record = new FavouriteAppRecord(cachedPackage);
            record.setFavorite(favoriteCheckBox.isChecked());
            record.setWidget(widgetCheckBox.isChecked());
            // copyToRealmOrUpdate updates the row with the record's primary key instead of adding
            // a second one, and the returned managed object becomes packageSettings.
            packageSettings = writeRealm.copyToRealmOrUpdate(record);
        }
        writeRealm.commitTransaction();
        writeRealm.close();
    }

    /**
     * Fills the views from packageInfo, the size fields, the cached Realm rows and the display
     * preferences. The whole body sits in one try, so an exception at any step leaves every later
     * view in its layout state.
     */
    private void populateDetails() {
        try {
            ((TextView) findViewById(R.id.apk_size)).setText(DeviceOwnerUtils.formatSize(codeSize));
            ((TextView) findViewById(R.id.text_datasize)).setText(DeviceOwnerUtils.formatSize(dataSize));

            ((TextView) findViewById(R.id.app_details_installedon)).setText(packageInfo.getInstalledOn());
            ((TextView) findViewById(R.id.app_details_updatedon)).setText(packageInfo.getUpdatedOn());
            ((TextView) findViewById(R.id.app_details_version_name)).setText(packageInfo.getVersionName() + "\n");
            ((TextView) findViewById(R.id.app_details_version_code)).setText(packageInfo.getVersionCode() + "");
            ((TextView) findViewById(R.id.app_details_targetsdk)).setText(packageInfo.getTargetSdk() + "");
            ((TextView) findViewById(R.id.app_details_playstore_app)).setText(packageInfo.getPlayStoreApp() + "");
            ((TextView) findViewById(R.id.app_details_package)).setText(packageInfo.getPackageName());
            ((TextView) findViewById(R.id.app_details_package_path)).setText(packageInfo.getPackagePath());
            // The info icon is shown only for packages that Bloatware lists; tapping it opens a
            // dialog with the listed title and description, separated by a blank line.
            final ImageView icon = (ImageView) findViewById(R.id.iv_bloatware_description);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View dialogView = LayoutInflater.from(PackageDetailDialogActivity.this).inflate(R.layout.item_bloatware_description, null);
                    TextView descriptionText = (TextView) dialogView.findViewById(R.id.tv_bloatware_description);
                    descriptionText.setText(Bloatware.getBloatwareTitle(packageInfo.getPackageName()) + "\n\n" + Bloatware.getBloatwareDescription(packageInfo.getPackageName()));
                    AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(PackageDetailDialogActivity.this);
                    alertBoxBuilder.setIcon(R.mipmap.ic_launcher);
                    alertBoxBuilder.setTitle("Description");
                    alertBoxBuilder.setView(dialogView);
                    alertBoxBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    });
                    alertBoxBuilder.show();
                }
            });

            if (Bloatware.isBloatware(packageInfo.getPackageName())) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            // Each optional section below follows a DisplaySettings switch: when it is on, the
            // list is filled from packageInfo; when it is off, both the list and its heading are
            // hidden.
            if (DisplaySettings.showPermissions(activityContext)) {
                final TextView permission = (TextView) findViewById(R.id.permission_list);
                Spanned permissionsText = parseHtml(packageInfo.getPermissions());
                // The layout text is kept when parsing yields null; tapping the list opens
                // PermissionDetailsActivity, which gets no extras.
                if (permissionsText != null)
                    permission.setText(permissionsText);

                permission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(activityContext, PermissionDetailsActivity.class));
                    }
                });
            } else {
                ((TextView) findViewById(R.id.permission_list)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.heading_permissions)).setVisibility(View.GONE);
            }

            if (DisplaySettings.showActivities(activityContext)) {
                ((TextView) findViewById(R.id.activity_list)).setText(parseHtml(packageInfo.getActivities()));
            } else {
                ((TextView) findViewById(R.id.activity_list)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.heading_activitys)).setVisibility(View.GONE);
            }

            if (DisplaySettings.showServices(activityContext)) {
                ((TextView) findViewById(R.id.serverce_list)).setText(parseHtml(packageInfo.getServices()));
            } else {
                ((TextView) findViewById(R.id.serverce_list)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.heading_services)).setVisibility(View.GONE);
            }

            if (DisplaySettings.showReceivers(activityContext)) {
                ((TextView) findViewById(R.id.recever_list)).setText(parseHtml(packageInfo.getReceivers()));
            } else {
                ((TextView) findViewById(R.id.recever_list)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.heading_receivers)).setVisibility(View.GONE);
            }

            // The two library strings are joined directly with no separator and, unlike the other
            // lists, are set as plain text rather than parsed HTML.
            if (DisplaySettings.showLibraries(activityContext)) {
                ((TextView) findViewById(R.id.shared_libraries_list)).setText(packageInfo.getSharedLibraries() + packageInfo.getOtherLibraries());
            } else {
                ((TextView) findViewById(R.id.shared_libraries_list)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.heading_libraries)).setVisibility(View.GONE);
            }

            if (DisplaySettings.showProviders(activityContext)) {
                ((TextView) findViewById(R.id.shared_content_provider_list)).setText(parseHtml(packageInfo.getProviders()));
            } else {
                ((TextView) findViewById(R.id.shared_content_provider_list)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.heading_provider)).setVisibility(View.GONE);
            }

            final TextView certificate = (TextView) findViewById(R.id.application_certificate);
            Spanned certificateText = parseHtml(packageInfo.getCertificate());
            // An empty certificate leaves the layout's default text in place.
            if (certificateText != null && certificateText.length() > 0)
                certificate.setText(certificateText);


            // Enabled only when a launch activity exists, since launchListener needs one.
            runButton.setEnabled(!getLaunchActivityName().isEmpty());
            // Uninstall is disabled when the cached system flag is 1. With no cached record, this
            // leaves it enabled.
            uninstallButton.setEnabled(cachedPackage == null || cachedPackage.getAppType() != 1);

            // Without a stored record the boxes keep their layout state; the isPressed guards keep
            // these setChecked calls from being saved.
            if (packageSettings != null) {
                widgetCheckBox.setChecked(packageSettings.isWidget());
                favoriteCheckBox.setChecked(packageSettings.isFavorite());
            }

            // Checked when the package is currently disabled.
            disableCheckBox.setChecked(!AppInfo.isPackageEnabled(packageName, activityContext.getPackageManager()));
        } catch (Exception e) {
        }

    }

    /**
     * Builds the report dialog. The question offered is the opposite of the package's current
     * Bloatware listing: an unlisted package is reported as "Yes Bloatware" and a listed one as
     * "Not Bloatware". The reason field is optional.
     */
    void showReportBloatwareDialog(final Context context, String title, String infoText) {
        String bloatType = null;
        final AlertDialog.Builder reportBloatwareDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        View reportBloatwareDialogContainer = LayoutInflater.from(context).inflate(R.layout.dialog_report_bloatware, null);
        final EditText reasonEditText = (EditText) reportBloatwareDialogContainer.findViewById(R.id.editText_reason_bloatware);

        String message;
        if (!Bloatware.isBloatware(packageName)) {
            message = infoText + "is a bloatware ?";
            bloatType = "Yes Bloatware";
        } else {
            message = infoText + "is not a bloatware ?";
            bloatType = "Not Bloatware";
        }

        reportBloatwareDialog.setView(reportBloatwareDialogContainer);
        reportBloatwareDialog.setTitle(title);
        reportBloatwareDialog.setMessage(message);
        reportBloatwareDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // A final copy is needed because bloatType is assigned twice and so cannot be captured by
        // the anonymous listener.
        final String reportedType = bloatType;
        reportBloatwareDialog.setPositiveButton("Report Bloatware", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    // The report is not sent here; it is stored as JSON in the
                    // "KEY_JSON_BLOATWARE" preference with the keys bloatpackagename, bloattype
                    // and bloatreason, for the started service to pick up.
                    final JSONObject report = new JSONObject();
                    report.put("bloatpackagename", packageName);
                    report.put("bloattype", reportedType);
                    String bloatReason = reasonEditText.getText().toString();
                    if (bloatReason.isEmpty()) {
                        bloatReason = "None";
                    }
                    report.put("bloatreason", bloatReason);
                    AppController.setStringPref(activityContext, "KEY_JSON_BLOATWARE", report.toString());
                    // Authenticates, then BlotToCloudService sends the stored report.
                    activityContext.startService(new Intent(activityContext, LoginServiceBloatware.class));
                    Toast.makeText(activityContext, "Thanks for reporting", Toast.LENGTH_LONG).show();

                } catch (Exception e) {

                }
            }
        });

        reportBloatwareDialog.show();

    }

    /**
     * Shows the screen only when both the "package_name" and "name" extras are non-empty;
     * otherwise, and also when PackageDetailsInfo.load throws, it finishes. The order matters: the
     * Realm rows must be loaded before populateDetails reads them, and the check box listeners are
     * registered before their states are set.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_package_detail_dialog);

        // Kept as a field so that listeners and inner classes can reach the activity as a Context.
        activityContext = this;


        final TextView title = (TextView) findViewById(R.id.title);
        final ImageView icon = (ImageView) findViewById(R.id.header);
        widgetCheckBox = (CheckBox) findViewById(R.id.package_checkbox_widget);
        favoriteCheckBox = (CheckBox) findViewById(R.id.package_checkbox_favorite);
        disableCheckBox = (CheckBox) findViewById(R.id.package_checkbox_disable);


        try {

            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                packageName = bundle.getString("package_name");
                if (packageName != null && !packageName.isEmpty()) {
                    appName = bundle.getString("name");
                    if (appName != null && !appName.isEmpty()) {
                        title.setText(appName);
                        try {
                            // A missing icon or an unknown package is ignored, and the header
                            // keeps its layout image.
                            final Drawable iconImage = getPackageManager().getApplicationIcon(packageName);
                            if (iconImage != null) {
                                icon.setImageDrawable(iconImage);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            packageInfo = PackageDetailsInfo.load(this, packageName);
                        } catch (Exception e) {
                            finish();
                            return;
                        }

                        // Realm must be initialized before getDefaultInstance; this instance stays
                        // open until onDestroy and holds the rows read here.
                        Realm.init(activityContext);
                        realm = Realm.getDefaultInstance();
                        RealmQuery<PackageModel> query = realm.where(PackageModel.class);
                        query.equalTo("packageName", packageName);
                        // findFirst gives null when no row matches.
                        cachedPackage = query.findFirst();
                        RealmQuery<FavouriteAppRecord> settingsQuery = realm.where(FavouriteAppRecord.class);
                        settingsQuery.equalTo("packageName", packageName);
                        packageSettings = settingsQuery.findFirst();
                        // Starts the asynchronous size lookup; populateDetails below may still see
                        // zero sizes.
                        loadPackageSize(packageName);
                        ((Button) findViewById(R.id.app_details_button_disable)).setOnClickListener(openSettingsListener);
                        ((Button) findViewById(R.id.app_details_button_googleit)).setOnClickListener(webSearchListener);
                        runButton = (Button) findViewById(R.id.app_details_button_run);
                        runButton.setOnClickListener(launchListener);
                        uninstallButton = (Button) findViewById(R.id.app_details_button_uninstall);
                        uninstallButton.setOnClickListener(uninstallListener);
                        ((Button) findViewById(R.id.app_details_button_reportas)).setOnClickListener(refreshListener);
                        ((Button) findViewById(R.id.app_details_button_share_details)).setOnClickListener(shareListener);
                        ((Button) findViewById(R.id.app_details_signature)).setOnClickListener(signatureListener);
                        clearDataButton = (Button) findViewById(R.id.app_details_button_clear_data);
                        clearDataButton.setOnClickListener(clearDataListener);
                        reportButton = (Button) findViewById(R.id.app_details_button_reportas);
                        reportButton.setOnClickListener(reportListener);

                        registerCheckListeners();
                        populateDetails();
                        prepareViews();

                        return;
                    }
                }
            }
            // Reached only when an extra is missing or empty.
            finish();
        } catch (Throwable t) {
        }
    }


    /**
     * Checks the current permission state instead of reading grantResults, then repeats the
     * uninstall from uninstallListener; a denial leads to nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3033) {
            int permissionStatus = ContextCompat.checkSelfPermission(PackageDetailDialogActivity.this, Manifest.permission.REQUEST_DELETE_PACKAGES);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                int result = AppExclusionHelper.getInstance().uninstallPackage(packageName, false, activityContext);
                if (result == 1) {
                    finish();
                } else {
                    Toast.makeText(activityContext, "Not supported", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private void prepareViews() {
    }

    /**
     * Finishes the screen when it stops without holding window focus, so leaving it ends the
     * dialog instead of keeping it for a later return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!windowFocused) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // realm is null when onCreate finished before opening it.
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
    }

}
