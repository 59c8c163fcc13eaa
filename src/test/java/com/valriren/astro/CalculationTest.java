package com.valriren.astro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.astro.bridge.AstroBridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {
    static final double CHENNAI_LAT = 13.0878, CHENNAI_LON = 80.2785;
    MainActivity activity;
    AstroBridge bridge;

    @Before
    public void start() throws Exception {
        activity = StartApp.start().get();
        bridge = StartApp.bridge(activity);
    }

    static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    static void assertNear(String what, int expected, int actual, int tolerance) {
        assertTrue(what + ": " + actual + " not near " + expected, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void sunriseDependsOnPlaceAndDate() throws Exception {
        JSONObject chennai = json(bridge.calculateSunrise(2024, 6, 21, CHENNAI_LAT, CHENNAI_LON, 5.5, null, null));
        assertNear("Chennai sunrise", 5 * 60 + 43, minutes(chennai.getString("sunrise")), 4);
        assertNear("Chennai sunset", 18 * 60 + 37, minutes(chennai.getString("sunset")), 4);
        assertEquals("", chennai.getString("place"));
        JSONObject london = json(bridge.calculateSunrise(2024, 6, 21, 51.5085, -0.1257, 1, "London", "standard"));
        assertNear("London sunrise", 4 * 60 + 43, minutes(london.getString("sunrise")), 4);
        assertNear("London sunset", 21 * 60 + 21, minutes(london.getString("sunset")), 4);
        assertEquals("{\"status\": \"error\", \"error\": \"The sun does not rise or set on this date\"}",
                bridge.calculateSunrise(2024, 12, 21, 69.6492, 18.9553, 1, "Tromso", null));
    }

    @Test
    public void panchangamFollowsTheMoon() throws Exception {
        JSONObject newMoon = json(bridge.calculatePanchangam(2024, 1, 11, CHENNAI_LAT, CHENNAI_LON, 5.5, null, null));
        assertEquals(30, newMoon.getInt("tithi"));
        assertEquals("Thursday", newMoon.getString("weekday"));
        assertEquals("standard", newMoon.getString("ayanamsa_id"));
        JSONObject fullMoon = json(bridge.calculatePanchangam(2024, 1, 25, CHENNAI_LAT, CHENNAI_LON, 5.5, "x", ""));
        assertEquals(15, fullMoon.getInt("tithi"));
        assertNotEquals(newMoon.getInt("nakshatra"), fullMoon.getInt("nakshatra"));
    }

    @Test
    public void panchangamFullGivesTheDaysPeriods() throws Exception {
        // Sunday: Rahu kalam is the last eighth of the day; Saturday: Kuligai the first
        JSONObject sunday = json(bridge.panchangamFull("2024-01-21", CHENNAI_LAT, CHENNAI_LON, 5.5));
        assertTrue(sunday.getString("rahu_kalam").endsWith("-" + sunday.getString("sunset")));
        JSONObject saturday = json(bridge.panchangamFull("2024-01-27", CHENNAI_LAT, CHENNAI_LON, 5.5));
        assertTrue(saturday.getString("kuligai").startsWith(saturday.getString("sunrise") + "-"));
        assertEquals("Saturday", saturday.getString("weekday"));
        // the date is cleaned to digits and hyphens before it reaches the core
        assertEquals(sunday.toString(), json(bridge.panchangamFull("2024-01-21\",\"x\":\"", CHENNAI_LAT, CHENNAI_LON, 5.5)).toString());
        assertTrue(bridge.panchangamFull(null, CHENNAI_LAT, CHENNAI_LON, 5.5).contains("Invalid date"));
    }

    @Test
    public void horoscopePlacesTheSunByDateAndTheAscendantBySunrise() throws Exception {
        JSONObject before = json(bridge.calculateHoroscope(2024, 4, 10, 6, 0, CHENNAI_LAT, CHENNAI_LON, 5.5, 2460410.5, null));
        JSONObject after = json(bridge.calculateHoroscope(2024, 4, 16, 6, 0, CHENNAI_LAT, CHENNAI_LON, 5.5, 2460416.5, "kp"));
        assertEquals(12, before.getJSONObject("planets").getJSONObject("Sun").getInt("rasi"));
        assertEquals(1, after.getJSONObject("planets").getJSONObject("Sun").getInt("rasi"));
        assertEquals("standard", before.getString("system"));
        assertEquals(24.19, before.getDouble("ayanamsa"), 0.05);
        double sun = after.getJSONObject("planets").getJSONObject("Sun").getDouble("longitude");
        double asc = after.getJSONObject("ascendant").getDouble("longitude");
        assertTrue("ascendant near the Sun at sunrise", Math.abs(asc - sun) < 10 || Math.abs(asc - sun) > 350);
        double rahu = after.getJSONObject("planets").getJSONObject("Rahu").getDouble("longitude");
        assertEquals((rahu + 180) % 360, after.getJSONObject("planets").getJSONObject("Ketu").getDouble("longitude"), 1e-9);
    }

    @Test
    public void mandiGulikaStartInTheDayOrNightPortion() throws Exception {
        JSONObject sun = json(bridge.calculateSunrise(2024, 1, 21, CHENNAI_LAT, CHENNAI_LON, 5.5, "", ""));
        int rise = minutes(sun.getString("sunrise")), set = minutes(sun.getString("sunset"));
        JSONObject day = json(bridge.calculateMandiGulika(2024, 1, 21, 10, 0, CHENNAI_LAT, CHENNAI_LON, null, 5.5,
                2460330.69, "standard", null));
        assertEquals("day", day.getString("portion"));
        assertEquals("Sunday", day.getString("weekday"));
        // Sunday: Gulika the seventh eighth of the day, Mandi at 26 of 30 ghatis
        assertNear("gulika", rise + (set - rise) * 6 / 8, minutes(day.getJSONObject("gulika").getString("start")), 1);
        assertNear("mandi", rise + (set - rise) * 26 / 30, minutes(day.getJSONObject("mandi").getString("start")), 1);
        JSONObject night = json(bridge.calculateMandiGulika(2024, 1, 21, 22, 0, CHENNAI_LAT, CHENNAI_LON, "Asia/Kolkata", 5.5,
                2460331.19, "standard", "standard"));
        assertEquals("night", night.getString("portion"));
        assertNear("night gulika", set + (rise + 1440 - set) * 2 / 8, minutes(night.getJSONObject("gulika").getString("start")), 1);
        assertNotEquals(day.getJSONObject("gulika").getDouble("ascendant"), night.getJSONObject("gulika").getDouble("ascendant"), 1);
    }

    @Test
    public void solarUpagrahasFollowTheSun() throws Exception {
        JSONObject j2000 = json(bridge.calculateSolarUpagrahas(2451545.0));
        // the Sun at about 256.5 sidereal: Dhuma 133°20' on
        assertEquals(29.9, j2000.getDouble("Dhuma"), 1);
        assertEquals(360 - j2000.getDouble("Dhuma"), j2000.getDouble("Vyatipata"), 1e-9);
        assertEquals((j2000.getDouble("Dhuma") - 133 - 20 / 60.0 - 30 + 720) % 360, j2000.getDouble("Upaketu"), 1e-9);
        JSONObject month = json(bridge.calculateSolarUpagrahas(2451575.0));
        assertEquals(30, month.getDouble("Dhuma") - j2000.getDouble("Dhuma"), 2);
    }

    @Test
    public void prasnamsFindTheJamamAndTheUpagrahas() throws Exception {
        JSONObject morning = json(bridge.jamakolPrasnam("2024-01-21", "10:00", CHENNAI_LAT, CHENNAI_LON, 5.5));
        assertEquals("day", morning.getString("portion"));
        assertEquals(3, morning.getInt("jamam"));
        JSONObject night = json(bridge.jamakolPrasnam("2024-01-21", "23:30", CHENNAI_LAT, CHENNAI_LON, 5.5));
        assertEquals("night", night.getString("portion"));
        assertEquals(4, night.getInt("jamam"));
        JSONObject upagraha = json(bridge.upagrahaPrasnam("2024-01-21", "10:00", CHENNAI_LAT, CHENNAI_LON, 5.5));
        assertTrue(upagraha.getJSONObject("upagrahas").has("Dhuma"));
        assertEquals(json(bridge.calculateMandiGulika(2024, 1, 21, 10, 0, CHENNAI_LAT, CHENNAI_LON, "", 5.5, 0, "", ""))
                .getJSONObject("gulika").toString(), upagraha.getJSONObject("gulika").toString());
        // the date and time are cleaned before they reach the core
        assertEquals(morning.toString(), json(bridge.jamakolPrasnam("2024-01-21 ", "10:00 am", CHENNAI_LAT, CHENNAI_LON, 5.5)).toString());
        assertTrue(bridge.upagrahaPrasnam("2024-01-21", null, CHENNAI_LAT, CHENNAI_LON, 5.5).contains("Invalid time"));
    }

    @Test
    public void matchDetailCountsThePoruthams() throws Exception {
        JSONObject match = json(bridge.matchDetail(1, 4, 1, 2));
        assertEquals(4, match.getInt("count"));
        assertTrue(match.getBoolean("dina") && match.getBoolean("mahendra") && match.getBoolean("rajju"));
        assertFalse(match.getBoolean("stree_deergha") || match.getBoolean("rasi"));
        assertEquals(3, match.getInt("total"));
        JSONObject other = json(bridge.matchDetail(1, 10, 5, 5));
        assertEquals("{\"dina\":false,\"mahendra\":true,\"stree_deergha\":false,\"rasi\":true,\"rajju\":false,\"total\":2}",
                new JSONObject(other, new String[] {"dina", "mahendra", "stree_deergha", "rasi", "rajju", "total"}).toString());
    }

    @Test
    public void appInfoAndStore() throws Exception {
        JSONObject info = json(bridge.appInfo());
        assertEquals("de440s.bsp", info.getString("ephemeris"));
        assertEquals(new File(activity.getFilesDir(), "de440s.bsp").length(), info.getLong("size"));
        assertEquals("astro_ffi stand-in 1.0", info.getString("core_version"));
        assertEquals("1.0", info.getString("app_version"));
        assertEquals("direct", bridge.getStore());
    }

    @Test
    public void emptyResultsAndThrowsBecomeTheErrorEnvelope() {
        assertEquals("{\"status\": \"error\", \"error\": \"Empty result\"}", AstroBridge.runToJson(() -> ""));
        assertEquals("{\"status\": \"error\", \"error\": \"Empty result\"}", AstroBridge.runToJson(() -> null));
        assertEquals("{\"status\": \"error\", \"error\": \"IllegalStateException: no \\\"core\\\"\"}",
                AstroBridge.runToJson(() -> { throw new IllegalStateException("no \"core\""); }));
    }

    @Test
    public void theCoreBundleIsCopiedAgainOnlyAfterAnUpdate() throws Exception {
        File bundle = new File(activity.getFilesDir(), "core_bundle.js");
        bridge.matchDetail(1, 2, 3, 4);
        byte[] shipped = Files.readAllBytes(bundle.toPath());
        Files.write(bundle.toPath(), "changed".getBytes());
        bridge.matchDetail(1, 2, 3, 4);
        assertEquals("changed", new String(Files.readAllBytes(bundle.toPath())));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime += 1000;
        bridge.matchDetail(1, 2, 3, 4);
        assertArrayEquals(shipped, Files.readAllBytes(bundle.toPath()));
    }
}
