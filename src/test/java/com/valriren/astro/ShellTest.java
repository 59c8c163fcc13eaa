/*
 * Robolectric tests that start MainActivity through StartApp.start() and check the shell it
 * builds: a root layout holding one WebView that loads the UI from the asset host, with JavaScript
 * on, an AssetWebViewClient and a FileChooserChromeClient. Each test starts its own activity and
 * drives one path: a failed start, asset serving, navigation, the file picker round trip, the back
 * key, window insets or destroy. It then checks the result on the activity's fields or on the
 * Robolectric shadows of the activity, the WebView and the main looper.
 */
package com.valriren.astro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import app.astro.bridge.AssetWebViewClient;
import app.astro.bridge.FileChooserChromeClient;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Builds a WebResourceRequest whose every method answers Uri.parse(url), so the clients under
     * test may call only getUrl on it; any other method, such as isForMainFrame, would get a Uri
     * back and throw ClassCastException.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    @Test
    public void startShowsThePageWithTheBridge() throws Exception {
        MainActivity a = StartApp.start().get();
        // Exactly one child, and it is the WebView itself, so on a good start no error text sits
        // beside or in place of it.
        assertEquals(1, a.rootLayout.getChildCount());
        assertSame(a.webView, a.rootLayout.getChildAt(0));
        // The page must be loaded from the asset host under /assets/, the only place the client
        // serves files from, as the next tests show.
        assertEquals("https://appassets.androidplatform.net/assets/ui/index.html", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(a.webView).getWebViewClient() instanceof AssetWebViewClient);
        assertTrue(shadowOf(a.webView).getWebChromeClient() instanceof FileChooserChromeClient);
        assertNotNull(StartApp.bridge(a));
    }

    @Test
    public void startFailureShowsTheErrorText() throws Exception {
        // a non-empty directory where the ephemeris goes can't be replaced
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "de440s.bsp");
        // mkdirs makes de440s.bsp a directory with a subdirectory x in it, so start-up finds a
        // non-empty directory where the ephemeris file goes.
        assertTrue(new File(dir, "x").mkdirs());
        MainActivity a = StartApp.start().get();
        // On failure no WebView is kept and the root's first child is a TextView; the test checks
        // a substring, so more detail may follow the message.
        assertNull(a.webView);
        String text = ((TextView) a.rootLayout.getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("Cannot start the app\n\nCannot replace old ephemeris file"));
    }

    @Test
    public void assetsAreServedOnTheAssetHostOnly() throws Exception {
        MainActivity a = StartApp.start().get();
        AssetWebViewClient client = (AssetWebViewClient) shadowOf(a.webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(a.webView, request("https://appassets.androidplatform.net/assets/ui/index.html"));
        assertEquals("text/html", page.getMimeType());
        // The page text must hold KV, the object the back-key script below looks for.
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("KV"));
        // A missing file under the asset path still gets a response, with null MIME type and null
        // data, instead of null, so WebView does not fetch that URL from the network.
        WebResourceResponse missing = client.shouldInterceptRequest(a.webView, request("https://appassets.androidplatform.net/assets/ui/none.js"));
        assertNull(missing.getMimeType());
        assertNull(missing.getData());
        // Each URL breaks one rule (plain http, another host, a path outside /assets/), and each
        // gives null, which leaves the request to WebView's normal loading.
        for (String url : new String[] {"http://appassets.androidplatform.net/assets/ui/index.html",
                "https://example.org/assets/ui/index.html", "https://appassets.androidplatform.net/ui/index.html"}) {
            assertNull(url, client.shouldInterceptRequest(a.webView, request(url)));
        }
    }

    @Test
    public void navigationStaysOnTheAssetHostAndHandsMailToTheSystem() throws Exception {
        MainActivity a = StartApp.start().get();
        AssetWebViewClient client = (AssetWebViewClient) shadowOf(a.webView).getWebViewClient();
        // false lets the WebView load pages on the asset host itself.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://appassets.androidplatform.net/assets/ui/x.html")));
        // true with no activity started means other web hosts are neither loaded nor opened in
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.org/")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // mailto is handed to the system as an ACTION_VIEW intent, and true keeps the WebView from
        // loading it.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("mailto:a@b.org")));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto:a@b.org", sent.getDataString());
    }

    @Test
    public void filePickerResultReachesThePage() throws Exception {
        MainActivity a = StartApp.start().get();
        // The one-slot array lets the lambda store the result, because a lambda can't assign a
        // local variable.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = v -> got[0] = v;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // A minimal single-file open whose createIntent returns pick, so the test can tell which
        // intent the chrome client starts.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
        assertTrue(shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, params));
        // 1001 is the request code the chrome client starts the picker with; onActivityResult
        // below must use the same code for the result to reach the callback.
        assertEquals(1001, shadowOf(a).getNextStartedActivityForResult().requestCode);
        Uri file = Uri.parse("content://docs/1");
        // The data Uri is turned into a one-element array, and the activity then drops the stored
        // callback once it has answered the page.
        a.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, got[0]);
        assertNull(a.filePathCallback);
    }

    @Test
    public void backAsksThePageAndLeavesUnlessItAnswersTrue() throws Exception {
        // Acts as if the manifest enabled OnBackInvokedCallback, so the back key goes to the
        // callbacks registered for it rather than to onBackPressed.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        ActivityController<MainActivity> ctl = StartApp.start();
        MainActivity a = ctl.get();
        // Gives the window focus, as on a device, before key events are sent through the view
        // root.
        ctl.windowFocusChanged(true);
        // A full press, down then up, since back is acted on at the up event.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        // Runs the work posted to the main looper, so the back handling has called
        // evaluateJavascript by the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The script asks the page's KV.onBack and yields false when the page has no such handler.
        assertEquals("(window.KV && KV.onBack) ? KV.onBack() : false", shadowOf(a.webView).getLastEvaluatedJavascript());
        ValueCallback<String> answer = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        // The value is the JSON text of the script's result: only the literal true keeps the
        // activity; the quoted string "true" is not a boolean, so the activity finishes.
        answer.onReceiveValue("true");
        assertFalse(a.isFinishing());
        answer.onReceiveValue("\"true\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void insetsPadTheRoot() throws Exception {
        MainActivity a = StartApp.start().get();
        // systemBars insets of 1, 2, 3 and 4 for left, top, right and bottom must become the
        // root's padding in that same order.
        a.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {a.rootLayout.getPaddingLeft(),
            a.rootLayout.getPaddingTop(), a.rootLayout.getPaddingRight(), a.rootLayout.getPaddingBottom()});
    }

    @Test
    public void destroyRemovesTheWebView() throws Exception {
        ActivityController<MainActivity> ctl = StartApp.start();
        MainActivity a = ctl.get();
        // Kept before destroy, because destroy sets the field to null.
        WebView webView = a.webView;
        ctl.destroy();
        assertNull(a.webView);
        // -1 means the WebView was also taken out of the root, not only destroyed.
        assertEquals(-1, a.rootLayout.indexOfChild(webView));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
