package com.xiaomi.mimobile.noti;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the user agreement and privacy policy (an asset page).
 */
public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Loads from the app's assets folder, so the page must be packaged with the app.
        webView.loadUrl("file:///android_asset/yinsi.html");
    }
}
