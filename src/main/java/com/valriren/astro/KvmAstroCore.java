/*
 * Exposes static native functions from the astro_ffi library, which is loaded once when the class
 * is first initialized. Most of them take the app's data directory and return results as JSON
 * text. The class holds no state and cannot be instantiated.
 */
package com.valriren.astro;

public final class KvmAstroCore {
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
        // and every later use of the class throws.
        System.loadLibrary("astro_ffi");
    }

    private KvmAstroCore() {
    }

    public static native String getVersion();

    public static native String getKernelInfoJson(String dataDir);

    public static native double getDeltaT(double julianDay);

    public static native double getAyanamsa(double julianDay);

    public static native String calculateHoroscopeJson(String dataDir, int year, int month, int day, int hour,
            int minute, double latitude, double longitude, double timezoneOffset, double ayanamsa, String system);

    public static native String calculateSunriseSunsetJson(String dataDir, int year, int month, int day,
            double latitude, double longitude, double timezoneOffset, String placeName, double sunradius, String refraction);

    public static native String calculateDailyPanchangamJson(String dataDir, int year, int month, int day,
            double latitude, double longitude, double timezoneOffset, String placeName, double ayanamsa, String preference);

    public static native String calculateMandiGulikaJson(String dataDir, int year, int month, int day,
            int localHour, int localMinute, double latitude, double longitude, String placeName, double timezoneOffset,
            double sunradius, double deltaT, String refraction, String system);

    /**
     * Unlike the other calculate functions, this one takes no data directory, only a tropical
     * Julian day.
     */
    public static native String calculateSolarUpagrahasJson(double tropicalJulianDay);

    /**
     * Runs the named function of the bundled JS engine with the given JSON input and returns its JSON result.
     */
    public static native String jsCall(String dataDir, String corePath, String fn, String inputJson);
}
