package net.pelvonia.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that tells its client the page has started and finished loading, as the device's does after loadUrl.
 * Without it Cordova's 20 s load timeout fires in a later test and shows its connection error dialog there.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        final WebViewClient client = getWebViewClient();
        if (client != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    client.onPageStarted((WebView) realView, url, null);
                    client.onPageFinished((WebView) realView, url);
                }
            });
        }
    }
}
