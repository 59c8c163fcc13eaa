package app.astro.bridge;

import android.webkit.ValueCallback;

import com.valriren.astro.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * evaluateJavascript delivers a JSON-encoded result, so a string "true" arrives quoted. Only a
     * real boolean true keeps the activity open.
     */
    @Override public void onReceiveValue(String value) {
        // "true" means the page handled the back press; anything else finishes the activity.
        if (!"true".equals(value)) activity.finish();
    }
}
