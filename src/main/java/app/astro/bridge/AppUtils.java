/*
 * Helpers shared by the bridge classes: building JSON error strings by hand and extracting the
 * bundled ephemeris into internal storage. errorJson passes its message through escapeJson, so
 * quotes and control characters cannot break the envelope. ensureEphemeris compares file lengths
 * to decide whether a copy is needed, and it writes through a temporary file so that a partial
 * copy is never left under the final name.
 */
package app.astro.bridge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AppUtils {

    /**
     * Error envelope: {"status": "error", "error": message}.
     */
    public static String errorJson(String message) {
        // A null message becomes "Unknown error", so the envelope always carries a non-empty error
        // string.
        return "{\"status\": \"error\", \"error\": \"" + escapeJson(message == null ? "Unknown error" : message) + "\"}";
    }

    /**
     * Minimal JSON string escaping.
     */
    public static String escapeJson(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"':  b.append("\\\""); break;
                case '\n': b.append("\\n");  break;
                case '\r': b.append("\\r");  break;
                case '\t': b.append("\\t");  break;
                default:
                    // Other control characters below 0x20 use a four-digit escape; char 1, for
                    // example, becomes a backslash followed by u0001. Characters at or above 0x20,
                    // including non-ASCII ones, pass through unchanged.
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The de440s.bsp ephemeris, copied from the assets into internal storage;
     * returns the extracted file.
     */
    public static File ensureEphemeris(Context ctx) throws IOException {
        File out = new File(ctx.getFilesDir(), "de440s.bsp");
        // Re-extract whenever the cached copy's length differs from the asset's.
        long assetLen;
        try (AssetFileDescriptor afd = ctx.getAssets().openFd("de440s.bsp")) {
            assetLen = afd.getLength();
        }
        if (out.isFile() && out.length() == assetLen) return out;

        // Copy to a temporary file first, then rename it into place.
        File tmp = new File(ctx.getFilesDir(), "de440s.bsp.part");
        try (InputStream in = ctx.getAssets().open("de440s.bsp");
             FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
            // Syncing before the length check forces the data to disk, so the rename below only
            // publishes a file whose full length was written.
            fos.getFD().sync();
        }
        if (tmp.length() != assetLen) {
            tmp.delete();
            throw new IOException("Ephemeris copy incomplete ("
                    + tmp.length() + " of " + assetLen + " bytes)");
        }
        // The old copy is removed first because File.renameTo is not guaranteed to overwrite an
        // existing target.
        if (out.exists() && !out.delete()) {
            throw new IOException("Cannot replace old ephemeris file");
        }
        if (!tmp.renameTo(out)) {
            throw new IOException("Cannot finalize ephemeris file");
        }
        return out;
    }

}
