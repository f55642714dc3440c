/*
 * Robolectric tests of the payment web screen, run against a local HTTP server and a fake content
 * provider under the kiosk authority. setUp starts the server on a free port, points home at its
 * /register page, registers KioskProvider and builds the activity. The provider reads the static
 * fields home and noRow on every query, so a test can change what the activity sees by assigning
 * them, even after setup. The tests cover the menu's history actions, refresh with no provider
 * row, black-list refusal in the WebViewClient, and the inactivity thread that resets the browser.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zentelix.deviceowner.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PaymentWebViewActivityTest {
    /**
     * These fields are static because Robolectric, not the test, creates the provider, so the test
     * can reach its query only through shared state.
     */
    static String home;
    /**
     * When true, query returns a cursor with the columns but no row.
     */
    static boolean noRow;

    /** The kiosk browser's settings provider (another app), naming pages of the local server and a black list. */
    public static class KioskProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"COLUMN_URL", "COLUMN_BLACK_LIST_URL", "COLUMN_WHITE_LIST_URL"});
            // One row holds the home address, the black list "blocked" and an empty white list.
            if (!noRow) cursor.addRow(new Object[]{home, "blocked", ""});
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private HttpServer server;
    private String base;
    private PaymentWebViewActivity activity;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Every path answers 200 with the two-byte body "ok"; the length given here must match
            // the bytes written.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        home = base + "/register";
        noRow = false;
        // The provider must be registered before the activity is built, since the first page is
        // loaded during setup.
        Robolectric.setupContentProvider(KioskProvider.class, "com.packagemanager.cloud.kiosk");
        activity = Robolectric.buildActivity(PaymentWebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadow = Shadows.shadowOf(webView);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void menuMovesThroughTheHistoryGoesHomeAndRefreshes() {
        // the theme gives this screen the action bar that shows its title and menu
        assertTrue(activity.getActionBar().isShowing());
        // The first page loaded is the provider's COLUMN_URL.
        assertEquals(home, shadow.getLastLoadedUrl());
        // Pushing two history entries gives the back and forward actions somewhere to move.
        shadow.pushEntryToHistory(home);
        shadow.pushEntryToHistory(base + "/plans");
        // onOptionsItemSelected returns true for an item it handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_back)));
        assertEquals(1, shadow.getGoBackInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forward));
        assertEquals(1, shadow.getGoForwardInvocations());
        // Changing home after setup shows that the home action asks the provider again, instead of
        // reusing the address read at start.
        home = base + "/register2";
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertEquals(1, shadow.getReloadInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_home));
        assertEquals(base + "/register2", shadow.getLastLoadedUrl());
    }

    @Test
    public void refreshWithNoProviderRowKeepsTheAddressAndReloads() {
        // With no row, refresh still reloads and the url field keeps the address read at setup.
        noRow = true;
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)));
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(home, activity.url);
    }

    @Test
    public void closingTheScreenEndsItsIdleWatch() throws Exception {
        org.robolectric.android.controller.ActivityController<PaymentWebViewActivity> screen =
                Robolectric.buildActivity(PaymentWebViewActivity.class).setup();
        // The activity's inactivityThread field holds the watch thread that setup started.
        PaymentWebViewActivity.InactivityThread idle = screen.get().inactivityThread;
        screen.destroy();
        // The join waits up to 3000 ms; if destroy did not stop the thread, isAlive stays true.
        idle.join(3000);
        assertFalse(idle.isAlive());
    }

    @Test
    public void blackListedAddressesAreRefused() {
        // Returning true stops the load. The address contains the entry "blocked" only if case is
        // ignored, so the match ignores case.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, base + "/Blocked/page"));
        // The refusal toast is posted to the main looper, so the looper is idled before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Can't access", ShadowToast.getTextOfLatestToast());
        // An address not on the list returns false, which lets the WebView load it.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, base + "/plans"));
    }

    @Test
    public void anIdleBrowserIsResetAfterAnInteraction() throws Exception {
        // A new watch built with the argument 1L replaces the one setup started, so it fires
        // quickly.
        PaymentWebViewActivity.InactivityThread idle = activity.new InactivityThread(1L);
        activity.inactivityThread = idle;
        idle.start();
        Thread.sleep(300); // the thread starts unarmed; the touch comes after
        activity.onUserInteraction();
        // The thread ends once it has reset the browser; the join allows it up to 20 seconds.
        idle.join(20000);
        // The clear calls run on the main looper, so it is idled before the shadow is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.wasClearHistoryCalled() && shadow.wasClearFormDataCalled() && shadow.wasClearCacheCalled());
        // a new watch follows for the idle periods after the reset
        assertNotSame(idle, activity.inactivityThread);
        assertTrue(activity.inactivityThread.isAlive());
    }
}
