package com.valriren.astro;

import static org.junit.Assert.*;

import app.astro.bridge.AstroBridge;
import app.astro.bridge.SearchIndex;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
    AstroBridge bridge;

    @Before
    public void installAnew() {
        // SearchIndex's state outlives a test in the sandbox: each test installs the database anew
        SearchIndex.db = null;
        SearchIndex.initError = null;
    }

    JSONArray search(String query, int limit) throws Exception {
        if (bridge == null) bridge = StartApp.bridge(StartApp.start().get());
        JSONObject out = new JSONObject(bridge.placeSearch(query, limit));
        assertEquals("success", out.getString("status"));
        return out.getJSONArray("results");
    }

    String first(String query) throws Exception {
        return search(query, 5).getJSONObject(0).getString("name");
    }

    @Test
    public void statusIsPreparingUntilTheInstallEndsThenReady() throws Exception {
        search("Salem", 5);
        assertEquals("{\"status\": \"success\", \"ready\": true}", bridge.placeDbStatus());
        // the state while the installer runs
        android.database.sqlite.SQLiteDatabase db = SearchIndex.db;
        SearchIndex.db = null;
        assertEquals("{\"status\": \"success\", \"ready\": false}", bridge.placeDbStatus());
        assertEquals("{\"status\": \"preparing\", \"results\": []}", bridge.placeSearch("Salem", 5));
        SearchIndex.db = db;
    }

    @Test
    public void aFailedInstallGivesTheErrorStatus() throws Exception {
        // a non-empty directory where the database goes: the rename fails
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "places_v1.sqlite/x").mkdirs());
        AstroBridge b = StartApp.bridge(StartApp.start().get());
        assertEquals("{\"status\": \"error\", \"error\": \"Exception: rename failed\"}", b.placeDbStatus());
        assertTrue(b.placeSearch("Salem", 5).contains("rename failed"));
    }

    @Test
    public void aTownTypedInLatinOrTamilComesFirstWithItsDetails() throws Exception {
        search("Tiruchirappalli", 5);
        assertEquals("{\"status\": \"success\", \"results\": [{\"id\":4,\"name\":\"Tiruchirappalli\",\"ta\":\"திருச்சிராப்பள்ளி\",\"cc\":\"IN\","
                + "\"admin1\":\"Tamil Nadu\",\"admin2\":\"Tiruchirappalli\",\"tz\":\"Asia/Kolkata\",\"lat\":10.805,\"lon\":78.6856}]}",
                bridge.placeSearch("Tiruchirappalli", 1));
        assertEquals("Tiruchirappalli", first("திருச்சிராப்பள்ளி"));
        assertEquals("Tiruchirappalli", first("Trichy"));
        assertEquals("Chennai", first("சென்னை"));
        // capitals fold alike in every device language: Turkish lowercases I to a dotless ı
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("Tiruchirappalli", first("TRICHY"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void prefixesAndMisspellingsFindThePlace() throws Exception {
        assertEquals("Kumbakonam", first("Kumbak"));
        assertEquals("Tirunelveli", first("Tirunelvely"));
        assertEquals("Madurai", first("Madhurai"));
    }

    @Test
    public void shortUnknownAndOutOfRangeQueries() throws Exception {
        assertEquals(0, search("K", 5).length());
        assertEquals(0, search("Zzyzx", 5).length());
        assertEquals(11, search("ka", 30).length());
        assertEquals(10, search("ka", 31).length());
        assertEquals(10, search("ka", 0).length());
        assertEquals(2, search("ka", 2).length());
    }

    @Test
    public void rankingRules() throws Exception {
        // an exact name above the names that it begins, though they are larger
        JSONArray pala = search("Pala", 5);
        assertEquals("Pala", pala.getJSONObject(0).getString("name"));
        assertEquals(3, pala.length());
        // a skeleton-only match stays when the spelling is close, and goes when it isn't
        assertEquals("Kanpur", first("Kaanpur"));
        assertEquals(0, search("Kooniipaaraa", 5).length());
        // two equal matches: the larger place first
        JSONArray hyderabad = search("Hyderabad", 5);
        assertEquals("IN", hyderabad.getJSONObject(0).getString("cc"));
        assertEquals("PK", hyderabad.getJSONObject(1).getString("cc"));
    }
}
