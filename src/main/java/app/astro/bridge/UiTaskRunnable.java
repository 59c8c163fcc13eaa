/*
 * Runs one of three UI actions chosen by kind, casting host, payload and extra to suit that kind.
 * Kind 0 opens a share chooser for a subject and a text. Kind 1 swaps the startup ProgressBar for
 * a WebView wired to local asset loading, a file-chooser client and an AstroBridge interface, then
 * loads the bundled page. Any other kind swaps the ProgressBar for an error message.
 * AppActionRunnable posts kinds 1 and 2 once the data directory is ready or has failed.
 */
package app.astro.bridge;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valriren.astro.MainActivity;

import routing.AssetInterceptor;
import webassets.AssetHandler;
import webassets.AssetLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * UI actions as one body with a mode: 0 shares text, 1 sets up the WebView with the bridge,
 * otherwise shows a startup error.
 */
public final class UiTaskRunnable implements Runnable {
    public final Object host;
    public final Object payload;
    public final int kind;
    public final Object extra;

    /**
     * The roles of the arguments shift by kind. For kind 1, payload is the data directory and
     * extra the ProgressBar. For the error kind, payload is the ProgressBar and extra the
     * Throwable.
     */
    public UiTaskRunnable(Object host, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AstroBridge bridge = (AstroBridge) host;
                String subject = (String) payload;
                String text = (String) extra;
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // A null subject or text becomes an empty string in the extras, but the
                    // chooser title still receives subject unchanged.
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
                    intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                    bridge.activity.startActivity(Intent.createChooser(intent, subject));
                } catch (Throwable ignored) {
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) host;
                File dataDir = (File) payload;
                ProgressBar progress = (ProgressBar) extra;
                activity.rootLayout.removeView(progress);

                // activity.webView is reassigned here, so any code reading it gets this instance
                // only after this branch has run.
                activity.webView = new WebView(activity);
                activity.webView.setBackgroundColor(Color.parseColor("#0B0F19")); // dark background
                activity.rootLayout.addView(activity.webView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // JavaScript and DOM storage on, file and content access off
                WebSettings webSettings = activity.webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowContentAccess(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                webSettings.setSupportZoom(false);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setTextZoom(100); // Ignore the system font scaling
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                // Assets are wired in two stages. An AssetLoader over the activity feeds an
                // AssetInterceptor. Each interceptor's loader is wrapped in an AssetHandler. A
                // second AssetLoader built over those handlers is the one the WebViewClient
                // receives.
                List<AssetInterceptor> interceptors = new ArrayList<>();
                AssetLoader assetLoader = new AssetLoader(activity);
                interceptors.add(new AssetInterceptor(assetLoader));

                List<AssetHandler> handlers = new ArrayList<>();
                for (AssetInterceptor interceptor : interceptors) {
                    handlers.add(new AssetHandler(interceptor.loader));
                }
                AssetLoader loader = new AssetLoader(handlers);

                activity.webView.setWebViewClient(new AssetWebViewClient(activity, loader));
                activity.webView.setWebChromeClient(new FileChooserChromeClient(activity));

                // The interface is added before loadUrl because a JavaScript interface becomes
                // visible only on the next page load. Added later, the first page would not see
                // AstroBridge.
                AstroBridge bridge = new AstroBridge(activity, activity.webView, dataDir);
                activity.webView.addJavascriptInterface(bridge, "AstroBridge");

                activity.webView.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html");
                break;
            }
            default: {
                MainActivity activity = (MainActivity) host;
                Throwable err = (Throwable) extra;
                // getMessage can return null, in which case string concatenation puts the word
                // "null" under the heading.
                String message = err.getMessage();
                activity.rootLayout.removeView((ProgressBar) payload);

                TextView errView = new TextView(activity);
                errView.setTextColor(Color.WHITE);
                errView.setTextSize(16);
                // setPadding takes pixels while setTextSize(16) is in scaled pixels, so the
                // padding does not follow the font scale.
                errView.setPadding(48, 48, 48, 48);
                errView.setText("செயலியைத் தொடங்க முடியவில்லை / Cannot start the app\n\n" + message);
                activity.rootLayout.addView(errView);
                break;
            }
        }
    }
}
