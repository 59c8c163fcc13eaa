/*
 * Runs one of three actions chosen by kind, casting target and payload to whatever that kind
 * needs. Kind 0 prints the AstroBridge's WebView as an A4 job. Kind 1 opens a URL with an
 * ACTION_VIEW intent. Any other kind prepares the ephemeris data directory for a MainActivity and
 * posts a UiTaskRunnable to the UI thread: kind 1 with the directory on success, kind 2 with the
 * Throwable on failure. Errors while printing or opening the URL are caught here and go no
 * further.
 */
package app.astro.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.widget.ProgressBar;

import com.valriren.astro.MainActivity;

import java.io.File;

/**
 * Bridge and activity actions as one body with a mode: 0 prints the WebView, 1 opens a URL,
 * otherwise prepares the data directory and hands the result to the UI thread.
 */
public final class AppActionRunnable implements Runnable {
    /**
     * Declared as Object so one class can serve every mode: an AstroBridge for kinds 0 and 1, a
     * MainActivity otherwise. A mismatched type throws ClassCastException when cast in run.
     */
    public final Object target;
    /**
     * The job name String for kind 0, the URL String for kind 1, and the ProgressBar to remove for
     * any other kind.
     */
    public final Object payload;
    public final int kind;

    public AppActionRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AstroBridge bridge = (AstroBridge) target;
                PrintManager printManager;
                try {
                    printManager = (PrintManager) bridge.activity.getSystemService(Context.PRINT_SERVICE);
                } catch (Throwable ignored) {
                    break;
                }
                String jobName = (String) payload;
                try {
                    // A null or empty name falls back to a fixed title, because the same name
                    // labels both the adapter and the print job.
                    if (jobName == null || jobName.isEmpty()) {
                        jobName = "Horoscope";
                    }
                    PrintDocumentAdapter adapter = bridge.webView.createPrintDocumentAdapter(jobName);
                    PrintAttributes attributes = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .build();
                    printManager.print(jobName, adapter, attributes);
                } catch (Throwable ignored) {
                }
                break;
            }
            case 1: {
                String url = (String) payload;
                AstroBridge bridge = (AstroBridge) target;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    bridge.activity.startActivity(intent);
                } catch (Exception ignored) {
                    // No activity can handle the URL
                }
                break;
            }
            default: {
                ProgressBar progress = (ProgressBar) payload;
                MainActivity activity = (MainActivity) target;
                try {
                    // The views are never touched here; both outcomes go through runOnUiThread.
                    // The argument order differs: on success the directory is the payload and the
                    // ProgressBar is the extra; on error the ProgressBar is the payload and the
                    // Throwable is the extra.
                    File dataDir = AppUtils.ensureEphemeris(activity.getApplicationContext());
                    activity.runOnUiThread(new UiTaskRunnable(activity, dataDir, progress, 1));
                } catch (Throwable t) {
                    activity.runOnUiThread(new UiTaskRunnable(activity, progress, t, 2));
                }
                break;
            }
        }
    }
}
