/*
 * Supplies a WebChromeClient with no overrides, so every callback keeps the default handling.
 */
package com.zentelix.deviceowner.activities;

import android.webkit.WebChromeClient;

public final class ChromeClient extends WebChromeClient {
}
