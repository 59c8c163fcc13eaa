/*
 * Hosts the app in a full-screen FrameLayout and shows a centered spinner while a kernel-installer
 * thread runs. Back presses use a BackCallback on Android 13 and later, and before that they ask
 * the web app's KV.onBack(). File chooser results for request 1001 go to the pending WebView
 * callback, and onDestroy undoes the back registration and tears down the WebView.
 */
package com.valriren.astro;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.astro.bridge.AppActionRunnable;
import app.astro.bridge.BackCallback;
import app.astro.bridge.BackCompat;
import app.astro.bridge.BackResultCallback;
import app.astro.bridge.InsetsListener;

public class MainActivity extends Activity {
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * onCreate does not set it, and onDestroy nulls it again, so back handling and teardown check
     * for null first.
     */
    public WebView webView;
    public FrameLayout rootLayout;
    public BackCallback backCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Root is a FrameLayout so a local spinner can sit above the content.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#0B0F19"));
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
        setContentView(rootLayout);

        // Add a local loading spinner before starting the install thread.
        ProgressBar spinner = new ProgressBar(this);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.gravity = Gravity.CENTER;
        rootLayout.addView(spinner, spinnerParams);

        // The spinner is added first, so it is already on screen when the thread starts.
        new Thread(new AppActionRunnable(this, spinner, 2), "kernel-installer").start();

        // Android 13+ predictive back
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            backCallback = new BackCallback(this);
            BackCompat.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }
    }

    /**
     * Below Android 13, forwards the back button to the web app's KV.onBack() handler.
     */
    @Override
    public final void onBackPressed() {
        // Android 13+ uses the back callback registered in onCreate;
        // this is the fallback for older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the registered callback handles back, so this only defers to
            // the platform default.
            super.onBackPressed();
            return;
        }
        if (webView == null) {
            // With no WebView there is no web handler to ask, so back closes the activity.
            finish();
            return;
        }
        // The expression yields false when KV or KV.onBack is missing, and BackResultCallback
        // receives the result as a JSON-encoded string.
        webView.evaluateJavascript("(window.KV && KV.onBack) ? KV.onBack() : false",
                new BackResultCallback(this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == 1001 && filePathCallback != null) {
            android.net.Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            // Clearing the field means each chooser request is answered only once.
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        if (webView != null) {
            // The WebView is detached from the layout before destroy, and the field is cleared so
            // later checks see null.
            rootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
