/*
 * Asks the JavaScript core bundle, run through KvmAstroCore.jsCall, for a daily panchangam. The
 * date and location are passed as a JSON argument string assembled by hand.
 */
package app.astro.bridge;

import android.content.pm.PackageManager;

import com.valriren.astro.KvmAstroCore;

import java.io.IOException;

public final class PanchangamDailyTask implements Task {
    public final AstroBridge bridge;
    public final String date;
    public final double latitude, longitude, timezone;

    public PanchangamDailyTask(AstroBridge bridge, String date, double latitude, double longitude, double timezone) {
        this.bridge = bridge;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
    }

    @Override
    public String run() throws PackageManager.NameNotFoundException, IOException {
        // Only digits and hyphens are kept, so the date cannot break out of the JSON string it is
        // spliced into. For example "12/3-4" becomes "123-4", and a null date gives an empty
        // string.
        final String d = this.date != null ? this.date.replaceAll("[^0-9-]", "") : "";
        final String args = "{\"date\":\"" + d + "\",\"lat\":" + this.latitude
                          + ",\"lng\":" + this.longitude + ",\"tz\":" + this.timezone + "}";
        final java.io.File bundle = bridge.ensureCoreBundle();
        return KvmAstroCore.jsCall(bridge.dataDir.getAbsolutePath(),
                                   bundle.getAbsolutePath(),
                                   "panchangamDaily",
                                   args);
    }
}
