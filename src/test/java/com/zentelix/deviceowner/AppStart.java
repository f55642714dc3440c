/*
 * Runs the app as a launcher would, under Robolectric. It starts local HTTP servers for the vendor
 * API and the licence server and points both base URLs at them. It then follows the activities
 * each screen starts, up to five, and reports the last screen as text and as target/screen.png.
 * The URLs are set before any activity is built so that requests made during start-up go to the
 * local servers.
 */
package com.zentelix.deviceowner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentelix.deviceowner.license.ApiRequest;
import com.zentelix.deviceowner.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import standin.LicenceServer;
import standin.VendorApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app the way Android does, under Robolectric: the launcher activity from
 * the manifest after the real PDCApp, following the screens it opens, with the vendor API and licence-server
 * stand-ins running on this machine; prints the visible texts of the screen it ends on and writes
 * target/screen.png. Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        VendorApiServer vendor = VendorApiServer.start();
        LicenceServer licence = LicenceServer.start();
        Constants.BASE_URL = vendor.baseUrl();
        ApiRequest.BASE_URL = licence.baseUrl();
        // Restricting the query to the app's own package gives its launcher activity; get(0)
        // throws when the manifest declares none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = null;
        // Each hop creates, starts and resumes the activity, idles the main looper so posted work
        // runs, and then takes the next started intent. When no new intent was started, the loop
        // ends; for example, launcher, login and main give three hops.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            System.out.println("Screen: " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Visible texts:");
        printTexts(root);
        // A view that was never laid out has a width or height of 0, which createBitmap rejects,
        // so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        vendor.stop();
        licence.stop();
    }

    private static void printTexts(View view) {
        // An invisible or gone view returns here, so none of its children are printed either; any
        // non-empty TextView, including buttons, is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
