/*
 * Produces either a sunrise/sunset JSON result or a daily panchangam JSON result for one date and
 * location, by calling KvmAstroCore with the bridge's data directory path. Both calls get the same
 * arguments: the date, the coordinates, the timezone, a place name, a fixed 0.0 and an ayanamsa
 * name.
 */
package app.astro.bridge;

import com.valriren.astro.KvmAstroCore;

public final class AstroJsonTask implements Task {
    public final AstroBridge bridge;
    public final int year, month, day;
    public final double latitude, longitude, timezone;
    public final String place;
    public final String ayanamsa;
    // mode 0 = sunrise/sunset, otherwise panchangam
    public final int mode;

    public AstroJsonTask(AstroBridge bridge, int year, int month, int day,
                  double latitude, double longitude, double timezone, String place,
                  String ayanamsa, int mode) {
        this.bridge = bridge;
        this.year = year;
        this.month = month;
        this.day = day;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
        this.place = place;
        this.ayanamsa = ayanamsa;
        this.mode = mode;
    }

    @Override
    public String run() {
        // A null place becomes an empty string, so the native call always receives a String.
        final String placeName = this.place != null ? this.place : "";
        // Ayanamsa: null or empty → "standard"
        final String ay = (this.ayanamsa != null && !this.ayanamsa.isEmpty())
                          ? this.ayanamsa : "standard";
        // Only mode 0 selects sunrise/sunset. Any other value, such as 1 or -1, falls through to
        // the panchangam call, and both calls receive "standard" when no ayanamsa was given.
        if (mode == 0) {
            return KvmAstroCore.calculateSunriseSunsetJson(
                    bridge.dataDir.getAbsolutePath(),
                    this.year, this.month, this.day,
                    this.latitude, this.longitude, this.timezone,
                    placeName,
                    0.0,
                    ay
            );
        }
        return KvmAstroCore.calculateDailyPanchangamJson(
                bridge.dataDir.getAbsolutePath(),
                this.year, this.month, this.day,
                this.latitude, this.longitude, this.timezone,
                placeName,
                0.0,
                ay
        );
    }
}
