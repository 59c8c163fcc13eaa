package app.astro.bridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valriren.astro.MainActivity;

import webassets.AssetHandler;
import webassets.AssetLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Serves the bundled assets on appassets.androidplatform.net and keeps all
 * other navigation out of the WebView.
 */
public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final AssetLoader loader;

    public AssetWebViewClient(MainActivity activity, AssetLoader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    /**
     * Serves bundled assets for https requests matching a handler's authority and path
     * prefix. Other requests return null so the WebView continues with its normal handling.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Handlers are tried in list order; the first match serves the request.
        for (AssetHandler handler : (ArrayList<AssetHandler>) loader.handlers) {
            boolean isHttp = uri.getScheme().equals("http");
            String prefix = handler.path;
            AssetLoader pathHandler;
            // Only https requests whose authority equals the handler's and whose path starts with
            // its prefix match. The isHttp check excludes http.
            if (isHttp || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
                    || !uri.getAuthority().equals(handler.authority) || !uri.getPath().startsWith(prefix)) {
                pathHandler = null;
            } else {
                pathHandler = handler.handler;
            }
            if (pathHandler == null) {
                continue;
            }
            // Strips the prefix, e.g. "/assets/css/a.css" with prefix "/assets" leaves
            // "/css/a.css".
            String path = uri.getPath().replaceFirst(prefix, "");
            try {
                AssetLoader assets = (AssetLoader) pathHandler.handlers;
                // The leading slash is dropped only when more characters follow, so "/css/a.css"
                // becomes "css/a.css" but "/" stays "/".
                String assetPath = path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path;
                InputStream stream = ((Context) assets.handlers).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                // .svgz assets are gunzipped here so the WebView receives plain SVG.
                InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                String mimeType = AssetLoader.guessMimeType(path);
                return new WebResourceResponse(mimeType, null, body);
            } catch (IOException e) {
                Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                // A missing asset gets an empty response, not null, so the WebView does not fetch
                // it from the network.
                return new WebResourceResponse(null, null, null);
            }
        }
        // Null means no handler matched, and the WebView loads the request normally.
        return null;
    }

    /*
     * Only the asset host loads in the WebView; tel:, mailto: and sms: links
     * are handed to the system, and every other navigation is blocked.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false keeps the navigation inside the WebView.
        if ("appassets.androidplatform.net".equals(uri.getHost())) return false;
        String s = uri.getScheme() == null ? "" : uri.getScheme();
        if (s.equals("tel") || s.equals("mailto") || s.equals("sms")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
                // No app handles this scheme.
            }
        }
        // Returning true for everything else keeps the WebView on its page, even after handing a
        // link to another app.
        return true;
    }

}
