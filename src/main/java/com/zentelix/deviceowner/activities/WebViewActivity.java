/*
 * Shows a web page inside the app: onCreate reads the URL from the launching intent's "COLUMN_URL"
 * extra, configures the web view and loads it. An inline WebViewClient shows a progress bar while
 * a page loads, then hides it and copies the page title into the title text. Back steps through
 * the web view's history before leaving, and the close icon finishes the activity. Every view
 * lookup goes through findCachedView, which keeps found views in viewCache keyed by id.
 */
package com.zentelix.deviceowner.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.helpers.HelpWebView;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewActivity extends AppCompatActivity {

    /**
     * Filled only by findCachedView, one entry per id that resolved to a view.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();
    public Context context;
    /**
     * Stays empty unless the intent carries a non-null "COLUMN_URL" string.
     */
    public String url = "";

    @Override
    public void onBackPressed() {
        // Any exception here, such as a failed cast, is swallowed and back then does nothing.
        try {
            HelpWebView webView = (HelpWebView) findCachedView(R.id.webView);
            // Only when no earlier page remains does back fall through to the default and close
            // the activity.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        context = this;
        // Both the intent and its extras are checked before the extra is read.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("COLUMN_URL") != null) {
                Bundle extras = getIntent().getExtras();
                url = String.valueOf(extras.getString("COLUMN_URL"));
            }
        }
        HelpWebView webView = (HelpWebView) findCachedView(R.id.webView);
        // JavaScript and DOM storage are enabled so scripted pages run, and file access and zoom
        // controls are also turned on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // These callbacks fire on every navigation, so the bar shows again for each new page and
        // the title follows the latest page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                ((ProgressBar) findCachedView(R.id.progress_bar)).setVisibility(View.GONE);
                if (webView != null) {
                    ((TextView) findCachedView(R.id.tv_title)).setText(webView.getTitle());
                }
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                ((ProgressBar) findCachedView(R.id.progress_bar)).setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, favicon);
            }
        });
        webView.setWebChromeClient(new ChromeClient());
        Log.e(WebViewActivity.class.getSimpleName(), "URL Is : " + url);
        // Loads whatever URL the extra supplied, or the empty default.
        webView.loadUrl(url);
        ((ImageView) findCachedView(R.id.iv_close)).setOnClickListener(v -> finish());
    }

    // Looks up a view by id, remembering found views for later calls
    public View findCachedView(int viewId) {
        // A cache hit returns at once; a missing id is never cached, so it is searched again on
        // the next call.
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(Integer.valueOf(viewId));
        if (view != null) {
            return view;
        }
        view = findViewById(viewId);
        if (view == null) {
            return null;
        }
        cache.put(Integer.valueOf(viewId), view);
        return view;
    }
}
