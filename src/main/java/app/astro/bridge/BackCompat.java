package app.astro.bridge;

import android.window.OnBackInvokedDispatcher;

/**
 * Registers the back callback with the system dispatcher (API 33+).
 */
public abstract class BackCompat {

    /**
     * OnBackInvokedDispatcher exists only from API 33, so callers must check the SDK level first.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }


}
