package app.astro.bridge;

import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONException;

/**
 * A background task that produces a JSON result string.
 */
public interface Task {
    /**
     * Returns the whole result as one JSON string. Checked failures propagate to the caller.
     */
    String run() throws PackageManager.NameNotFoundException, IOException, JSONException;
}
