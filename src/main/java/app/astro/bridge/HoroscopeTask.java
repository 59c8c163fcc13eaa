package app.astro.bridge;

import com.valriren.astro.KvmAstroCore;

/**
 * One horoscope call per instance, with the ayanamsa taken at the birth Julian day.
 */
public final class HoroscopeTask implements Task {
    public final AstroBridge bridge;
    public final int year, month, day, hour, minute;
    public final double latitude, longitude, timezone;
    public final double birthJd;
    public final String ayanamsa;

    public HoroscopeTask(AstroBridge bridge, int year, int month, int day, int hour, int minute,
                  double latitude, double longitude, double timezone, double birthJd, String ayanamsa) {
        this.bridge = bridge;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
        this.birthJd = birthJd;
        this.ayanamsa = ayanamsa;
    }

    @Override
    public String run() {
        // Ayanamsa: null or empty → "standard"
        final String ay = (this.ayanamsa != null && !this.ayanamsa.isEmpty())
                          ? this.ayanamsa : "standard";
        return KvmAstroCore.calculateHoroscopeJson(
                bridge.dataDir.getAbsolutePath(),
                this.year, this.month, this.day, this.hour, this.minute,
                this.latitude, this.longitude, this.timezone,
                KvmAstroCore.getAyanamsa(this.birthJd),
                ay
        );
    }
}
