/*
 * STAND-IN for the native library astro_ffi (the app's astro kernel with its embedded JS engine),
 * which can't be had here: a Robolectric shadow of com.valriren.astro.KvmAstroCore, listed under
 * shadows= in robolectric.properties. It computes every answer from its inputs with simple textbook
 * formulas (Keplerian mean elements for the Sun and planets, a short lunar series, the standard
 * sunrise equation, sidereal time for the ascendant, a linear Lahiri ayanamsa), with no accuracy
 * goal, and answers the bundled core's JS functions itself.
 */
package stubs;

import app.astro.bridge.AppUtils;

import com.valriren.astro.KvmAstroCore;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers come from the arguments alone: the ephemeris at dataDir is never read (getKernelInfoJson
 * only checks that it is a file), and sunRadius, refraction, deltaT and the ayanamsa argument of
 * the panchangam call take no part in any result. Tests built on this shadow therefore can't show
 * how the native kernel treats them.
 */
@Implements(KvmAstroCore.class)
public class ShadowKvmAstroCore {
    static final String[] PLANETS = {"Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn"};
    // a, e, I, L, long. perihelion, long. node at J2000, each followed by its rate per century
    static final double[][] ELEMENTS = {
        {0.38709927, 0.00000037, 0.20563593, 0.00001906, 7.00497902, -0.00594749,
            252.25032350, 149472.67411175, 77.45779628, 0.16047689, 48.33076593, -0.12534081},
        {0.72333566, 0.00000390, 0.00677672, -0.00004107, 3.39467605, -0.00078890,
            181.97909950, 58517.81538729, 131.60246718, 0.00268329, 76.67984255, -0.27769418},
        {1.00000261, 0.00000562, 0.01671123, -0.00004392, -0.00001531, -0.01294668,
            100.46457166, 35999.37244981, 102.93768193, 0.32327364, 0, 0},
        {1.52371034, 0.00001847, 0.09339410, 0.00007882, 1.84969142, -0.00813131,
            -4.55343205, 19140.30268499, -23.94362959, 0.44441088, 49.55953891, -0.29257343},
        {5.20288700, -0.00011607, 0.04838624, -0.00013253, 1.30439695, -0.00183714,
            34.39644051, 3034.74612775, 14.72847983, 0.21252668, 100.47390909, 0.20469106},
        {9.53667594, -0.00125060, 0.05386179, -0.00050991, 2.48599187, 0.00193609,
            49.95424423, 1222.49362201, 92.59887831, -0.41897216, 113.66242448, -0.28867794}};
    static final String[] WEEKDAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    static final String[] KARANAS = {"Bava", "Balava", "Kaulava", "Taitila", "Gara", "Vanija", "Vishti"};

    @Implementation
    protected static void __staticInitializer__() {
        // skips System.loadLibrary("astro_ffi")
    }

    @Implementation
    protected static String getVersion() {
        return "astro_ffi stand-in 1.0";
    }

    @Implementation
    protected static String getKernelInfoJson(String dataDir) {
        return answer(() -> {
            File f = new File(dataDir);
            if (!f.isFile()) throw new IllegalStateException("Ephemeris not found: " + dataDir);
            return new JSONObject().put("status", "success").put("ephemeris", f.getName()).put("size", f.length());
        });
    }

    @Implementation
    protected static double getDeltaT(double jd) {
        double y = 2000 + (jd - 2451545) / 365.25;
        if (y >= 2005 && y <= 2050) return 62.92 + 0.32217 * (y - 2000) + 0.005589 * (y - 2000) * (y - 2000);
        double u = (y - 1820) / 100;
        return -20 + 32 * u * u;
    }

    @Implementation
    protected static double getAyanamsa(double jd) {
        return 23.853 + 1.3969 * (jd - 2451545) / 36525;
    }

    @Implementation
    protected static String calculateSunriseSunsetJson(String dataDir, int year, int month, int day, double lat,
            double lon, double tz, String place, double sunRadius, String refraction) {
        return answer(() -> {
            double[] t = sunTimes(year, month, day, lat, lon, tz);
            return new JSONObject().put("status", "success").put("place", place)
                    .put("sunrise", hhmm(t[0])).put("sunset", hhmm(t[1]));
        });
    }

    @Implementation
    protected static String calculateDailyPanchangamJson(String dataDir, int year, int month, int day, double lat,
            double lon, double tz, String place, double ayanamsa, String preference) {
        return answer(() -> panchangam(year, month, day, lat, lon, tz, preference).put("place", place));
    }

    @Implementation
    protected static String calculateHoroscopeJson(String dataDir, int year, int month, int day, int hour,
            int minute, double lat, double lon, double tz, double ayanamsa, String system) {
        return answer(() -> {
            double jd = jd(year, month, day, hour + minute / 60.0 - tz);
            return chart(jd, lat, lon, ayanamsa).put("ayanamsa", ayanamsa).put("system", system);
        });
    }

    @Implementation
    protected static String calculateMandiGulikaJson(String dataDir, int year, int month, int day, int localHour,
            int localMinute, double lat, double lon, String place, double tz, double sunRadius, double deltaT,
            String mode, String system) {
        return answer(() -> {
            double[] t = sunTimes(year, month, day, lat, lon, tz);
            double now = localHour + localMinute / 60.0;
            int w = weekday(year, month, day);
            double[] portion = portion(t, now);
            boolean isDay = portion[0] == 1;
            // before sunrise, the night began at the previous evening's sunset
            if (now < t[0]) w = (w + 6) % 7;
            double start = portion[1], part = portion[2] / 8;
            // Gulika: Saturn's eighth; Mandi: ghatis (of 30 in the portion) by weekday
            int gulika = isDay ? (6 - w + 7) % 7 : (2 - w + 7) % 7;
            double ghati = isDay ? (26 - 4 * w + 28) % 28 : (10 - 4 * w + 28) % 28;
            double ayan = ayanamsa(system, jd(year, month, day, now - tz));
            JSONObject out = new JSONObject().put("status", "success").put("portion", isDay ? "day" : "night")
                    .put("weekday", WEEKDAYS[w]).put("mode", mode).put("delta_t", deltaT);
            double[] starts = {start + gulika * part, start + ghati / 30 * part * 8};
            String[] names = {"gulika", "mandi"};
            for (int i = 0; i < 2; i++) {
                double asc = norm(ascendant(jd(year, month, day, starts[i] - tz), lat, lon) - ayan);
                out.put(names[i], new JSONObject().put("start", hhmm(starts[i])).put("ascendant", asc)
                        .put("rasi", rasi(asc)));
            }
            return out;
        });
    }

    @Implementation
    protected static String calculateSolarUpagrahasJson(double jd) {
        return answer(() -> upagrahas(norm(sunLon(jd) - getAyanamsa(jd))).put("status", "success"));
    }

    @Implementation
    protected static String jsCall(String dataDir, String corePath, String fn, String inputJson) {
        return answer(() -> {
            if (!new File(corePath).isFile()) throw new IllegalStateException("Core bundle not found: " + corePath);
            JSONObject in = new JSONObject(inputJson);
            switch (fn) {
                case "matchDetail":
                    return match(in.getInt("girlNak"), in.getInt("boyNak"), in.getInt("girlRasi"), in.getInt("boyRasi"));
                case "panchangamDaily":
                    return daily(in);
                case "jamakolPrasnam":
                case "upagrahaPrasnam":
                    return prasnam(in, fn.startsWith("upagraha"));
                default:
                    throw new IllegalArgumentException("Unknown function: " + fn);
            }
        });
    }

    static String answer(Callable<JSONObject> body) {
        try {
            return body.call().toString();
        } catch (Exception e) {
            return AppUtils.errorJson(e.getMessage());
        }
    }

    static double jd(int y, int m, int d, double hoursUt) {
        if (m <= 2) {
            y--;
            m += 12;
        }
        int a = y / 100, b = 2 - a + a / 4;
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5 + hoursUt / 24;
    }

    static int weekday(int y, int m, int d) {
        return (int) (Math.floor(jd(y, m, d, 0) + 1.5) % 7);
    }

    static double norm(double deg) {
        return ((deg % 360) + 360) % 360;
    }

    static int rasi(double sid) {
        return (int) (sid / 30) + 1;
    }

    static String hhmm(double hours) {
        long min = Math.floorMod(Math.round(hours * 60), 1440);
        return String.format("%02d:%02d", min / 60, min % 60);
    }

    static double sin(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    static double cos(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    /** Heliocentric ecliptic x, y, z (AU) of a planet from its mean elements. */
    static double[] helio(int p, double jd) {
        double t = (jd - 2451545) / 36525;
        double[] el = new double[6];
        for (int i = 0; i < 6; i++) el[i] = ELEMENTS[p][2 * i] + ELEMENTS[p][2 * i + 1] * t;
        double e = el[1], w = el[4] - el[5], m = Math.toRadians(norm(el[3] - el[4]));
        double ea = m;
        for (int i = 0; i < 8; i++) ea = m + e * Math.sin(ea);
        double x = el[0] * (Math.cos(ea) - e), y = el[0] * Math.sqrt(1 - e * e) * Math.sin(ea);
        double o = el[5], inc = el[2];
        return new double[] {
            (cos(w) * cos(o) - sin(w) * sin(o) * cos(inc)) * x + (-sin(w) * cos(o) - cos(w) * sin(o) * cos(inc)) * y,
            (cos(w) * sin(o) + sin(w) * cos(o) * cos(inc)) * x + (-sin(w) * sin(o) + cos(w) * cos(o) * cos(inc)) * y,
            sin(w) * sin(inc) * x + cos(w) * sin(inc) * y};
    }

    static double sunLon(double jd) {
        double[] earth = helio(2, jd);
        return norm(Math.toDegrees(Math.atan2(-earth[1], -earth[0])));
    }

    static double planetLon(int p, double jd) {
        double[] earth = helio(2, jd), planet = helio(p, jd);
        return norm(Math.toDegrees(Math.atan2(planet[1] - earth[1], planet[0] - earth[0])));
    }

    static double moonLon(double jd) {
        double t = (jd - 2451545) / 36525;
        double l = 218.3164477 + 481267.88123421 * t, d = 297.8501921 + 445267.1114034 * t;
        double m = 357.5291092 + 35999.0502909 * t, mm = 134.9633964 + 477198.8675055 * t;
        double f = 93.2720950 + 483202.0175233 * t;
        return norm(l + 6.289 * sin(mm) + 1.274 * sin(2 * d - mm) + 0.658 * sin(2 * d) + 0.214 * sin(2 * mm)
                - 0.186 * sin(m) - 0.114 * sin(2 * f));
    }

    static double obliquity(double jd) {
        return 23.4393 - 0.0130 * (jd - 2451545) / 36525;
    }

    /** Tropical ascendant from the local sidereal time. */
    static double ascendant(double jd, double lat, double lon) {
        double ramc = norm(280.46061837 + 360.98564736629 * (jd - 2451545) + lon), eps = obliquity(jd);
        return norm(Math.toDegrees(Math.atan2(cos(ramc),
                -(sin(ramc) * cos(eps) + Math.tan(Math.toRadians(lat)) * sin(eps)))));
    }

    static double ayanamsa(String id, double jd) {
        switch (id) {
            case "standard": case "lahiri": return getAyanamsa(jd);
            case "raman": return getAyanamsa(jd) - 1.45;
            case "kp": return getAyanamsa(jd) - 0.1;
            default: throw new IllegalArgumentException("Unknown ayanamsa: " + id);
        }
    }

    /** Local sunrise and sunset hours by the sunrise equation; throws where the sun doesn't cross the horizon. */
    static double[] sunTimes(int y, int m, int d, double lat, double lon, double tz) {
        double jd = jd(y, m, d, 12 - lon / 15);
        double sun = sunLon(jd), eps = obliquity(jd);
        double dec = Math.toDegrees(Math.asin(sin(eps) * sin(sun)));
        double ra = norm(Math.toDegrees(Math.atan2(cos(eps) * sin(sun), cos(sun))));
        double meanSun = norm(280.46646 + 36000.76983 * (jd - 2451545) / 36525);
        double eot = (norm(meanSun - ra + 180) - 180) / 15;
        double cosH = (sin(-0.833) - sin(lat) * sin(dec)) / (cos(lat) * cos(dec));
        if (Math.abs(cosH) > 1) throw new IllegalStateException("The sun does not rise or set on this date");
        double noon = 12 - lon / 15 - eot + tz, half = Math.toDegrees(Math.acos(cosH)) / 15;
        return new double[] {noon - half, noon + half};
    }

    /** The day or night portion that holds the local time now: {1 for day or 0 for night, its start, its length}. */
    static double[] portion(double[] sunTimes, double now) {
        double rise = sunTimes[0], set = sunTimes[1];
        boolean day = now >= rise && now < set;
        return new double[] {day ? 1 : 0, day ? rise : now < rise ? set - 24 : set, day ? set - rise : rise + 24 - set};
    }

    static JSONObject chart(double jd, double lat, double lon, double ayan) throws Exception {
        JSONObject planets = new JSONObject();
        double[] lons = {sunLon(jd), moonLon(jd), planetLon(3, jd), planetLon(0, jd), planetLon(4, jd),
            planetLon(1, jd), planetLon(5, jd), 125.04452 - 1934.136261 * (jd - 2451545) / 36525};
        String[] names = {"Sun", "Moon", "Mars", "Mercury", "Jupiter", "Venus", "Saturn", "Rahu"};
        for (int i = 0; i < lons.length; i++) {
            double sid = norm(lons[i] - ayan);
            planets.put(names[i], new JSONObject().put("longitude", sid).put("rasi", rasi(sid)));
            if (i == 7) planets.put("Ketu", new JSONObject().put("longitude", norm(sid + 180)).put("rasi", rasi(norm(sid + 180))));
        }
        double asc = norm(ascendant(jd, lat, lon) - ayan);
        return new JSONObject().put("status", "success").put("planets", planets)
                .put("ascendant", new JSONObject().put("longitude", asc).put("rasi", rasi(asc)));
    }

    static JSONObject panchangam(int y, int m, int d, double lat, double lon, double tz, String aid) throws Exception {
        double[] t = sunTimes(y, m, d, lat, lon, tz);
        double jd = jd(y, m, d, t[0] - tz), ayan = ayanamsa(aid, jd);
        double sun = sunLon(jd), moon = moonLon(jd), elong = norm(moon - sun);
        int w = weekday(y, m, d), half = (int) (elong / 6);
        String karana = half == 0 ? "Kimstughna" : half >= 57 ? new String[] {"Shakuni", "Chatushpada", "Naga"}[half - 57]
                : KARANAS[(half - 1) % 7];
        return new JSONObject().put("status", "success").put("weekday", WEEKDAYS[w])
                .put("tithi", (int) (elong / 12) + 1)
                .put("nakshatra", (int) (norm(moon - ayan) / (360 / 27.0)) + 1)
                .put("yoga", (int) (norm(sun + moon - 2 * ayan) / (360 / 27.0)) + 1)
                .put("karana", karana).put("ayanamsa_id", aid);
    }

    static JSONObject upagrahas(double sun) throws Exception {
        double dhuma = norm(sun + 133 + 20 / 60.0), vyatipata = norm(360 - dhuma), parivesha = norm(vyatipata + 180);
        double indrachapa = norm(360 - parivesha), upaketu = norm(indrachapa + 16 + 40 / 60.0);
        return new JSONObject().put("Dhuma", dhuma).put("Vyatipata", vyatipata).put("Parivesha", parivesha)
                .put("Indrachapa", indrachapa).put("Upaketu", upaketu);
    }

    static JSONObject match(int girlNak, int boyNak, int girlRasi, int boyRasi) throws Exception {
        int count = Math.floorMod(boyNak - girlNak, 27) + 1, rasiCount = Math.floorMod(boyRasi - girlRasi, 12) + 1;
        int[] rajju = {0, 1, 2, 3, 4, 3, 2, 1, 0};
        boolean[] good = {count % 9 % 2 == 0, count % 3 == 1 && count > 1, count > 13,
            rasiCount == 1 || rasiCount > 6, rajju[(girlNak - 1) % 9] != rajju[(boyNak - 1) % 9]};
        String[] names = {"dina", "mahendra", "stree_deergha", "rasi", "rajju"};
        JSONObject out = new JSONObject().put("status", "success").put("count", count).put("rasi_count", rasiCount);
        int total = 0;
        for (int i = 0; i < names.length; i++) {
            out.put(names[i], good[i]);
            if (good[i]) total++;
        }
        return out.put("total", total).put("out_of", names.length);
    }

    static int[] date(JSONObject in) {
        String[] p = in.optString("date").split("-");
        if (p.length != 3) throw new IllegalArgumentException("Invalid date: " + in.optString("date"));
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    static JSONObject daily(JSONObject in) throws Exception {
        int[] dt = date(in);
        double lat = in.getDouble("lat"), lon = in.getDouble("lng"), tz = in.getDouble("tz");
        double[] t = sunTimes(dt[0], dt[1], dt[2], lat, lon, tz);
        JSONObject out = panchangam(dt[0], dt[1], dt[2], lat, lon, tz, "standard")
                .put("sunrise", hhmm(t[0])).put("sunset", hhmm(t[1]));
        int w = weekday(dt[0], dt[1], dt[2]);
        double part = (t[1] - t[0]) / 8;
        int[][] eighths = {{7, 1, 6, 4, 5, 3, 2}, {4, 3, 2, 1, 0, 6, 5}, {6, 5, 4, 3, 2, 1, 0}};
        String[] names = {"rahu_kalam", "yamagandam", "kuligai"};
        for (int i = 0; i < 3; i++) {
            double start = t[0] + eighths[i][w] * part;
            out.put(names[i], hhmm(start) + "-" + hhmm(start + part));
        }
        return out;
    }

    static JSONObject prasnam(JSONObject in, boolean upagraha) throws Exception {
        int[] dt = date(in);
        String[] hm = in.optString("time").split(":");
        if (hm.length < 2) throw new IllegalArgumentException("Invalid time: " + in.optString("time"));
        int h = Integer.parseInt(hm[0]), mi = Integer.parseInt(hm[1]);
        double lat = in.getDouble("lat"), lon = in.getDouble("lng"), tz = in.getDouble("tz");
        double jd = jd(dt[0], dt[1], dt[2], h + mi / 60.0 - tz), ayan = getAyanamsa(jd);
        JSONObject out = chart(jd, lat, lon, ayan);
        if (upagraha) {
            out.put("upagrahas", upagrahas(norm(sunLon(jd) - ayan)));
            JSONObject mg = new JSONObject(calculateMandiGulikaJson("", dt[0], dt[1], dt[2], h, mi, lat, lon, "", tz,
                    0, 0, "", "standard"));
            return out.put("gulika", mg.getJSONObject("gulika"));
        }
        double[] t = sunTimes(dt[0], dt[1], dt[2], lat, lon, tz);
        double now = h + mi / 60.0;
        double[] portion = portion(t, now);
        return out.put("portion", portion[0] == 1 ? "day" : "night")
                .put("jamam", (int) ((now - portion[1]) / portion[2] * 8) + 1);
    }
}
