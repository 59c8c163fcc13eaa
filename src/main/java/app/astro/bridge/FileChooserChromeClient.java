/*
 * Answers file inputs in the WebView by launching the system picker built from params, keeping the
 * callback in the activity's filePathCallback for later delivery.
 */
package app.astro.bridge;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valriren.astro.MainActivity;

/**
 * &lt;input type="file"&gt; support: hands the picker to the system. Returns false when no app can answer.
 */
public final class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onShowFileChooser(WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams params) {
        // A callback that is still pending is answered with null first, so the earlier request is
        // not left waiting.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), 1001);
            return true;
        } catch (ActivityNotFoundException e) {
            // Cleared because returning false tells WebView that no picker was shown.
            activity.filePathCallback = null;
            return false;
        }
    }
}
