package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zentelix.deviceowner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PaymentWebViewActivityTest {
    static String home;
    static String blackList = "blocked";

    /** The kiosk browser's settings provider (another app), answering with pages of the local server. */
    public static class KioskProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"COLUMN_URL", "COLUMN_BLACK_LIST_URL", "COLUMN_WHITE_LIST_URL"});
            cursor.addRow(new Object[]{home, blackList, ""});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] page = "<html><body>plans</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        home = base + "/register";
        Robolectric.setupContentProvider(KioskProvider.class, "com.packagemanager.cloud.kiosk");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void menuMovesThroughTheHistoryGoesHomeAndRefreshes() {
        PaymentWebViewActivity activity = Robolectric.buildActivity(PaymentWebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = Shadows.shadowOf(webView);
        assertEquals(home, shadow.getLastLoadedUrl());

        shadow.pushEntryToHistory(home);
        shadow.pushEntryToHistory(base + "/plans");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_back)));
        assertEquals(1, shadow.getGoBackInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forward));
        assertEquals(1, shadow.getGoForwardInvocations());

        home = base + "/register2";
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertEquals(1, shadow.getReloadInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_home));
        assertEquals(base + "/register2", shadow.getLastLoadedUrl());
    }

    @Test
    public void blackListedAddressesAreRefused() {
        PaymentWebViewActivity activity = Robolectric.buildActivity(PaymentWebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = Shadows.shadowOf(webView);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, base + "/Blocked/page"));
        ShadowLooper.idleMainLooper();
        assertEquals("Can't access", ShadowToast.getTextOfLatestToast());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, base + "/plans"));
    }

    @Test
    public void anIdleBrowserIsResetAfterAnInteraction() throws Exception {
        PaymentWebViewActivity activity = Robolectric.buildActivity(PaymentWebViewActivity.class).setup().get();
        ShadowWebView shadow = Shadows.shadowOf((WebView) activity.findViewById(R.id.webView));
        PaymentWebViewActivity.InactivityThread idle = activity.new InactivityThread(1L);
        activity.inactivityThread = idle;
        idle.start();
        Thread.sleep(300); // the thread starts unarmed; the touch comes after
        activity.onUserInteraction();
        idle.join(20000);
        assertTrue(idle.finished);
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.wasClearHistoryCalled());
        assertTrue(shadow.wasClearFormDataCalled());
        assertTrue(shadow.wasClearCacheCalled());
    }
}
