/*
 * Copies the asset to a temporary file and renames it over the target. It then publishes either
 * the opened read-only handle or an error text through static SearchIndex fields, and clears
 * SearchIndex.loading in every outcome.
 */
package app.astro.bridge;

import android.database.sqlite.SQLiteDatabase;

/**
 * Copies the bundled place database into app storage once and opens it read-only. The result or
 * the error goes to SearchIndex.
 */
public final class PlaceDbInstaller implements Runnable {
    public final android.content.Context context;

    public PlaceDbInstaller(android.content.Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String assetName = "geo/places.sqlite";
        String dbName = "places_v1.sqlite";
        String tmpPath = dbName + ".tmp";
        // A target smaller than 1,000,000 bytes counts as missing or partial and is copied again.
        long minSize = 1000000L;
        try {
            java.io.File dst = new java.io.File(context.getFilesDir(), dbName);
            if (dst.exists() && dst.length() >= minSize) {
                // Already installed; open the existing copy.
            }
            else {
                // Copying into a .tmp file first means the target name only appears after a
                // complete copy.
                java.io.File tmp = new java.io.File(context.getFilesDir(), tmpPath);
                try (java.io.InputStream in = context.getAssets().open(assetName);
                     java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                if (!tmp.renameTo(dst)) {
                    throw new Exception("rename failed");
                }
            }
            SearchIndex.db = SQLiteDatabase.openDatabase(dst.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Throwable t) {
            // Errors become text such as "IOException: message", and SearchIndex.db is not
            // assigned in that case.
            SearchIndex.initError = t.getClass().getSimpleName() + ": " + t.getMessage();
        } finally {
            SearchIndex.loading = false;
        }
    }
}
