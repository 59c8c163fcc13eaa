/*
 * The start: the host's part under Robolectric (this app's host here) and no more. It builds
 * MainActivity, waits with a time bound for the start thread and the place database install, and
 * prints the URL that the WebView loaded and the bridge's reply to placeDbStatus().
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;

import app.astro.bridge.AstroBridge;
import app.astro.bridge.SearchIndex;

import com.valriren.astro.MainActivity;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        System.exit(core.run(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    /** Builds and starts MainActivity, then waits up to 10 s for the spinner to go and the place database. */
    public static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        while ((ctl.get().rootLayout.getChildAt(0) instanceof ProgressBar || SearchIndex.loading) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ctl;
    }

    /** The object that the page sees as window.AstroBridge. */
    public static AstroBridge bridge(MainActivity activity) {
        return (AstroBridge) shadowOf(activity.webView).getJavascriptInterface("AstroBridge");
    }

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = start().get();
        if (activity.webView == null) throw new AssertionError("The app did not start within 10 s");
        System.out.println("Loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("placeDbStatus: " + bridge(activity).placeDbStatus());
    }
}
