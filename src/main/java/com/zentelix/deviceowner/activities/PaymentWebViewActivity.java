/*
 * Runs a locked-down browser in a HelpWebView. onCreate reads the start URL and the black- and
 * whitelist text from a kiosk content provider, falling back to a built-in URL, and setupWebView
 * then installs clients and settings and loads the page. Link navigations pass a substring
 * blacklist check. An InactivityThread polls every five seconds and, once the user has interacted
 * and then stayed idle over five minutes, clears history, form data, cache and cookies on the UI
 * thread and replaces itself. onUserInteraction feeds that thread, onDestroy stops it, and the
 * options menu drives back, forward, home and refresh.
 */
package com.zentelix.deviceowner.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.helpers.HelpWebView;
import com.zentelix.deviceowner.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

public final class PaymentWebViewActivity extends Activity {
    public Activity myActivity;
    /**
     * Start URL, loaded by setupWebView and by the home item and shown as the title once loading
     * completes; refresh may replace it from the provider.
     */
    public String url = "";
    /**
     * Current idle watcher, replaced each time a watcher resets the browser; null until
     * setupWebView reaches startInactivityThread.
     */
    public InactivityThread inactivityThread;
    public final String tag = "PaymentWebView";
    /**
     * A single substring matched against lowercased request URLs; empty or blank text disables
     * blocking.
     */
    public String blackListUrl = "";
    public String whiteListUrl = "";
    /**
     * Provider queried in onCreate and on refresh; its first row supplies the URL columns.
     */
    public final Uri kioskUri = Uri.parse("content://com.packagemanager.cloud.kiosk/browserkiosk");
    /**
     * Id-to-view cache filled lazily by findCachedView.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

    public static final void onCookiesRemoved(Boolean bool) {
    }

    // Clears history, form data, cache and cookies of the web view.
    public static final void resetBrowser(PaymentWebViewActivity activity) {
        Log.d(activity.tag, "Browser resetting");
        ((HelpWebView) activity.findCachedView(R.id.webView)).clearHistory();
        ((HelpWebView) activity.findCachedView(R.id.webView)).clearFormData();
        ((HelpWebView) activity.findCachedView(R.id.webView)).clearCache(true);
        // Cookie removal runs asynchronously on the process-wide CookieManager, so it affects
        // every WebView in the app.
        CookieManager.getInstance().removeAllCookies(removed -> onCookiesRemoved(removed));
    }

    /**
     * Called from the InactivityThread, which cannot touch the WebView itself because WebView
     * methods must run on the UI thread.
     */
    public final void resetBrowserOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PaymentWebViewActivity.resetBrowser(PaymentWebViewActivity.this);
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public final void setupWebView() {
        // Clients are installed before loadUrl, so progress and error callbacks already cover the
        // first page load.
        setupWebClients();
        WebSettings settings = ((HelpWebView) findCachedView(R.id.webView)).getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        // Replaces the default mobile user agent with a fixed desktop Linux one.
        settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21");
        CookieManager.getInstance().setAcceptCookie(true);
        Log.d(this.tag, "Loading: " + this.url);
        ((HelpWebView) findCachedView(R.id.webView)).loadUrl(this.url);
        // The watcher starts only after loading; if anything above throws, onCreate logs it and no
        // watcher exists.
        startInactivityThread();
    }

    public final void startInactivityThread() {
        // 300000 ms is the five-minute idle timeout.
        InactivityThread inactivityThread = new InactivityThread(300000L);
        this.inactivityThread = inactivityThread;
        inactivityThread.start();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_payment_webview);
        this.myActivity = this;
        this.url = "https://portal.vendor.example/register/user/price_PLACEHOLDER";
        try {
            // Any exception here, such as an empty cursor or a missing column, resets url to the
            // default, while the list fields keep whatever was set before the throw.
            Cursor cursor = getContentResolver().query(this.kioskUri, null, null, null, null);
            // A null cursor leaves the default url and both lists empty.
            if (cursor != null) {
                cursor.moveToFirst();
                String columnUrl = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN_URL"));
                this.url = columnUrl;
                String blackList = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN_BLACK_LIST_URL"));
                this.blackListUrl = blackList;
                Log.e("blacklisturl", String.valueOf(blackList));
                String whiteList = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN_WHITE_LIST_URL"));
                this.whiteListUrl = whiteList;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.url = "https://portal.vendor.example/register/user/price_PLACEHOLDER";
        }
        try {
            // Setup failures are only logged, leaving the screen without a loaded page or watcher.
            setupWebView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Back moves only when history exists; the item counts as handled either way.
        if (itemId == R.id.menu_back) {
            if (((HelpWebView) findCachedView(R.id.webView)).canGoBack()) {
                ((HelpWebView) findCachedView(R.id.webView)).goBack();
            }
            return true;
        }
        // Negated checks route the ids: forward falls to the last else-if, home reloads url,
        // refresh rereads the provider and reloads, and any other id goes to super.
        if (itemId != R.id.menu_forward) {
            if (itemId != R.id.menu_home) {
                if (itemId != R.id.menu_refresh) {
                    return super.onOptionsItemSelected(menuItem);
                }
                // A query failure leaves the cursor null, so refresh still reloads.
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(this.kioskUri, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // With no row or no COLUMN_URL the url stays as it was.
                    try {
                        cursor.moveToFirst();
                        String columnUrl = cursor.getString(cursor.getColumnIndexOrThrow("COLUMN_URL"));
                        this.url = columnUrl;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }
                ((HelpWebView) findCachedView(R.id.webView)).reload();
            } else {
                ((HelpWebView) findCachedView(R.id.webView)).loadUrl(this.url);
            }
        } else if (((HelpWebView) findCachedView(R.id.webView)).canGoForward()) {
            ((HelpWebView) findCachedView(R.id.webView)).goForward();
        }
        // All four handled items report the selection as consumed.
        return true;
    }

    public final void setupWebClients() {
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The title shows Loading... on every progress step and switches to url, not the
                // page's actual address, at 100.
                PaymentWebViewActivity.this.myActivity.setTitle("Loading...");
                if (newProgress == 100) {
                    PaymentWebViewActivity.this.myActivity.setTitle(PaymentWebViewActivity.this.url);
                }
            }

            @Override
            public void getVisitedHistory(ValueCallback<String[]> valueCallback) {
                Log.e(PaymentWebViewActivity.this.tag, "getVisitedHistory");
                // Hands back an empty array, so the WebView receives no visited-link history.
                valueCallback.onReceiveValue(new String[0]);
            }
        };
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                Log.e(PaymentWebViewActivity.this.tag, "doUpdateVisitedHistory : " + url);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                Log.e("PaymentWebView", "onReceivedError: Error : " + webResourceError);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // The default handling cancels the request, so a page with a certificate error
                // does not load; the error is only logged.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                Log.e("PaymentWebView", "onReceivedError: Error : " + sslError);
            }

            // Blocks URLs containing the blacklisted text.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String requestUrl) {
                // The check runs only when the blacklist has text left after trimming. The URL is
                // lowercased with the default locale but the blacklist text is not, so the stored
                // text has to be lower case to match.
                if (!TextUtils.isEmpty(PaymentWebViewActivity.this.blackListUrl) && StringsKt.trim((CharSequence) PaymentWebViewActivity.this.blackListUrl).toString().length() > 0) {
                    Locale locale = Locale.getDefault();
                    String lowerCase = requestUrl.toLowerCase(locale);
                    if (StringsKt.contains(lowerCase, PaymentWebViewActivity.this.blackListUrl, false)) {
                        Utils.showToast(PaymentWebViewActivity.this.myActivity, "Can't access");
                        // Returning true cancels this navigation and keeps the current page.
                        return true;
                    }
                }
                // False lets the WebView load the URL itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Same check as the String overload; a null request or URL skips the match and
                // gets the default decision.
                if (!TextUtils.isEmpty(PaymentWebViewActivity.this.blackListUrl) && StringsKt.trim((CharSequence) PaymentWebViewActivity.this.blackListUrl).toString().length() > 0) {
                    if (!(webResourceRequest == null || webResourceRequest.getUrl() == null)) {
                        String requestUrl = webResourceRequest.getUrl().toString();
                        Locale locale = Locale.getDefault();
                        String lowerCase = requestUrl.toLowerCase(locale);
                        if (StringsKt.contains(lowerCase, PaymentWebViewActivity.this.blackListUrl, false)) {
                            Utils.showToast(PaymentWebViewActivity.this.myActivity, "Can't access");
                            return true;
                        }
                    }
                    // The default decision lets the WebView load the URL.
                    return super.shouldOverrideUrlLoading(webView, webResourceRequest);
                } else {
                    return super.shouldOverrideUrlLoading(webView, webResourceRequest);
                }
            }
        };
        ((HelpWebView) findCachedView(R.id.webView)).setWebViewClient(webViewClient);
        ((HelpWebView) findCachedView(R.id.webView)).setWebChromeClient(webChromeClient);
    }

    // Resets the browser once it has been idle longer than the timeout after a user interaction.
    public final class InactivityThread extends Thread {
        /**
         * Set by markActive; a reset happens only after this is true, so a fresh watcher never
         * clears a session nobody has used.
         */
        public volatile boolean interacted;
        /**
         * Start of the current idle period, in epoch milliseconds.
         */
        public volatile long lastActivityTime;
        /**
         * Set by onDestroy or after a reset to end the loop; when already true at reset time, it
         * also stops a replacement watcher from starting.
         */
        public volatile boolean finished;
        public final long timeoutMillis;
        public final String tag;

        public InactivityThread(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            this.tag = InactivityThread.class.getName();
        }

        /**
         * Called on the UI thread through onUserInteraction.
         */
        public final synchronized void markActive() {
            this.lastActivityTime = System.currentTimeMillis();
            this.interacted = true;
        }

        @Override
        public void run() {
            // Each watcher starts its own idle period and ignores interactions recorded before it
            // ran.
            this.lastActivityTime = System.currentTimeMillis();
            this.interacted = false;
            do {
                // Idle time is measured before the sleep, so a reset lags the timeout by up to two
                // polls; e.g. 297000 ms idle does not trigger, but the next poll sees about 302000
                // ms and does.
                long idleMillis = System.currentTimeMillis() - this.lastActivityTime;
                Log.d(this.tag, "Web Viewer was idle for " + idleMillis + " ms");
                try {
                    sleep(5000L);
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy ends the sleep early; finished is already true,
                    // so the loop then exits.
                    Log.d(this.tag, "InactivityThread interrupted");
                }
                if (idleMillis > this.timeoutMillis) {
                    if (this.interacted) {
                        PaymentWebViewActivity.this.resetBrowserOnUiThread();
                        // After one reset this thread ends and a new one, started unarmed, watches
                        // the later idle periods, unless onDestroy has ended the watch.
                        if (!this.finished) {
                            PaymentWebViewActivity.this.startInactivityThread();
                        }
                        this.finished = true;
                    } else {
                        // With no interaction yet, the idle clock restarts, so the watcher keeps
                        // waiting instead of resetting.
                        this.lastActivityTime = System.currentTimeMillis();
                    }
                }
            } while (!this.finished);
            Log.d(this.tag, "Finishing InactivityThread");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityThread thread = this.inactivityThread;
        // Every touch or key event moves the idle start to now.
        // The thread is null when setupWebView failed before starting it.
        if (thread != null) {
            thread.markActive();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the idle watch, which would otherwise loop on and keep this activity alive.
        InactivityThread thread = this.inactivityThread;
        if (thread != null) {
            // finished is set before the interrupt, so the woken loop sees it and exits.
            thread.finished = true;
            thread.interrupt();
        }
    }

    /**
     * Looks up each id once and caches non-null results; an id missing from the layout is searched
     * again on every call.
     */
    public View findCachedView(int viewId) {
        View found;
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(viewId));
        if (view == null && (found = findViewById(viewId)) != null) {
            map.put(Integer.valueOf(viewId), found);
            return found;
        }
        return view;
    }
}
