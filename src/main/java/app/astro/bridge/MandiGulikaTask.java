package app.astro.bridge;

import com.valriren.astro.KvmAstroCore;

/**
 * One Mandi/Gulika call per instance, with ΔT taken at the given Julian day.
 */
public final class MandiGulikaTask implements Task {
    public final AstroBridge bridge;
    public final int year, month, day, hour, minute;
    public final double latitude, longitude;
    public final String place;
    public final double timezone;
    public final double julianDay;
    public final String upagrahaMode;
    public final String ayanamsa;

    public MandiGulikaTask(AstroBridge bridge, int year, int month, int day, int hour, int minute,
                  double latitude, double longitude, String place, double timezone,
                  double julianDay, String upagrahaMode, String ayanamsa) {
        this.bridge = bridge;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.latitude = latitude;
        this.longitude = longitude;
        this.place = place;
        this.timezone = timezone;
        this.julianDay = julianDay;
        this.upagrahaMode = upagrahaMode;
        this.ayanamsa = ayanamsa;
    }

    @Override
    public String run() {
        // A null place is sent to the core as an empty string, never as null.
        final String placeName = this.place != null ? this.place : "";
        // Ayanamsa: null or empty → "standard"
        final String ay = (this.ayanamsa != null && !this.ayanamsa.isEmpty())
                          ? this.ayanamsa : "standard";
        // 0.0 for the sun radius, as AstroJsonTask sends it.
        return KvmAstroCore.calculateMandiGulikaJson(
                bridge.dataDir.getAbsolutePath(),
                this.year, this.month, this.day, this.hour, this.minute,
                this.latitude, this.longitude, placeName, this.timezone,
                0.0,
                KvmAstroCore.getDeltaT(this.julianDay),
                this.upagrahaMode,
                ay
        );
    }
}
