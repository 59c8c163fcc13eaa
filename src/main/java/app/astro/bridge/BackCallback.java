/*
 * Handles the system back gesture. With no WebView the activity finishes at once; otherwise the
 * page's KV.onBack hook is evaluated, and BackResultCallback decides from its result whether to
 * finish.
 */
package app.astro.bridge;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.valriren.astro.MainActivity;

public final class BackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onBackInvoked() {
        WebView webView = activity.webView;
        if (webView == null) {
            activity.finish();
            return;
        }
        // Let the page handle back first.
        webView.evaluateJavascript(
                "(window.KV && KV.onBack) ? KV.onBack() : false",
                new BackResultCallback(activity));
    }
}
