/*
 * A plain WebView subclass whose two constructors let it be created in code and inflated from XML
 * with attributes.
 */
package com.zentelix.deviceowner.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the help and payment screens inflate from their layouts.
 */
public class HelpWebView extends WebView {

    public HelpWebView(Context context) {
        super(context);
    }

    public HelpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
