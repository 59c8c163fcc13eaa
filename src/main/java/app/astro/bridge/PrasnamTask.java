/*
 * Builds a JSON input from date, time, latitude, longitude and timezone and runs one function of
 * the bundled JS engine: upagrahaPrasnam for kind 0 and jamakolPrasnam for any other kind. Both
 * branches prepare the input the same way, and the engine's JSON result is returned unchanged.
 */
package app.astro.bridge;

import com.valriren.astro.KvmAstroCore;

public final class PrasnamTask implements Task {
    public final int kind;
    public final AstroBridge app;
    public final String date;
    public final String time;
    public final double latitude;
    public final double longitude;
    public final double timezone;

    public PrasnamTask(AstroBridge app, String date, String time, double latitude, double longitude, double timezone, int kind) {
        this.kind = kind;
        this.app = app;
        this.date = date;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
    }

    @Override
    public String run() throws android.content.pm.PackageManager.NameNotFoundException, java.io.IOException {
        switch (this.kind) {
            case 0: {
                String date = this.date;
                String time = this.time;
                // Null becomes an empty string; otherwise every character except digits and '-' is
                // dropped, so " 12-3x" becomes "12-3" and no quote can end the JSON string literal
                // early.
                if (date == null) {
                    date = "";
                } else {
                    date = date.replaceAll("[^0-9-]", "");
                }
                if (time == null) {
                    time = "";
                } else {
                    // Only digits and ':' are kept, so "10:30 AM" becomes "10:30".
                    time = time.replaceAll("[^0-9:]", "");
                }
                // The doubles use Java's decimal form, so latitude 13.08 and timezone 5.5 give
                // "lat":13.08 and "tz":5.5.
                String input = "{\"date\":\"" + date + "\",\"time\":\"" + time + "\",\"lat\":" + latitude + ",\"lng\":" + longitude + ",\"tz\":" + timezone + "}";
                String dataDir = app.dataDir.getAbsolutePath();
                java.io.File core = app.ensureCoreBundle();
                return KvmAstroCore.jsCall(dataDir, core.getAbsolutePath(), "upagrahaPrasnam", input);
            }
            // Any kind other than 0 lands here, so unknown kinds run jamakolPrasnam.
            default: {
                String date = this.date;
                String time = this.time;
                if (date == null) {
                    date = "";
                } else {
                    date = date.replaceAll("[^0-9-]", "");
                }
                if (time == null) {
                    time = "";
                } else {
                    time = time.replaceAll("[^0-9:]", "");
                }
                String input = "{\"date\":\"" + date + "\",\"time\":\"" + time + "\",\"lat\":" + latitude + ",\"lng\":" + longitude + ",\"tz\":" + timezone + "}";
                String dataDir = app.dataDir.getAbsolutePath();
                java.io.File core = app.ensureCoreBundle();
                return KvmAstroCore.jsCall(dataDir, core.getAbsolutePath(), "jamakolPrasnam", input);
            }
        }
    }
}
