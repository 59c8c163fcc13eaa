package com.valriren.astro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import app.astro.bridge.AstroBridge;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.LicenseServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class BridgeDataTest {
    static final String CHART = "{\"name\":\"Anu\",\"birth_date\":\"1990-04-12\",\"birth_time\":\"06:30\","
            + "\"place\":\"Madurai\",\"lat\":9.92,\"lon\":78.12,\"tz\":5.5,\"phone\":\"98400\"}";
    MainActivity activity;
    AstroBridge bridge;

    @Before
    public void start() throws Exception {
        activity = StartApp.start().get();
        bridge = StartApp.bridge(activity);
    }

    long save(String chart) throws Exception {
        return new JSONObject(bridge.saveChart(chart)).getLong("id");
    }

    JSONArray list(String query, boolean deleted) throws Exception {
        return new JSONObject(bridge.listCharts(query, deleted)).getJSONArray("charts");
    }

    @Test
    public void chartsAreSavedListedBinnedRestoredAndPurged() throws Exception {
        long id = save(CHART);
        save(CHART.replace("Anu", "Bala").replace("Madurai", "Salem").replace("98400", "91"));
        assertEquals("Anu", new JSONObject(bridge.getChart(id)).getJSONObject("chart").getString("name"));
        assertEquals(id, save(CHART.replace("{", "{\"id\":" + id + ",").replace("Anu", "Anu R")));
        assertEquals("Anu R", new JSONObject(bridge.getChart(id)).getJSONObject("chart").getString("name"));
        assertEquals(2, list(" ", false).length());
        assertEquals("Bala", list("sale", false).getJSONObject(0).getString("name"));
        assertEquals("Anu R", list("984", false).getJSONObject(0).getString("name"));
        assertEquals("{\"status\":\"success\"}", bridge.deleteChart(id));
        assertEquals(1, list(null, false).length());
        assertEquals(id, list(null, true).getJSONObject(0).getLong("id"));
        assertEquals("{\"status\":\"success\"}", bridge.restoreChart(id));
        assertEquals(0, list(null, true).length());
        bridge.deleteChart(id);
        assertEquals("{\"status\":\"success\"}", bridge.purgeChart(id));
        assertTrue(bridge.getChart(id).contains("Chart not found"));
    }

    @Test
    public void chartErrors() throws Exception {
        long id = save(CHART);
        assertEquals("{\"status\": \"error\", \"error\": \"Name is required\"}", bridge.saveChart(CHART.replace("Anu", "  ")));
        assertEquals("{\"status\": \"error\", \"error\": \"Chart not found\"}",
                bridge.saveChart(CHART.replace("{", "{\"id\":999,")));
        assertTrue(bridge.saveChart("{\"name\":\"X\"}").startsWith("{\"status\": \"error\", \"error\": \"JSONException: "));
        assertEquals("{\"status\": \"error\", \"error\": \"Only items in the recycle bin can be deleted permanently\"}",
                bridge.purgeChart(id));
        for (String r : new String[] {bridge.getChart(999), bridge.deleteChart(999), bridge.restoreChart(999)}) {
            assertEquals("{\"status\": \"error\", \"error\": \"Chart not found\"}", r);
        }
    }

    @Test
    public void backupExportsAndImportsInOneTransaction() throws Exception {
        save(CHART);
        long binned = save(CHART.replace("Anu", "Bala"));
        bridge.deleteChart(binned);
        JSONObject backup = new JSONObject(bridge.exportCharts());
        assertEquals("valriren-charts-v1", backup.getString("format"));
        assertEquals(2, backup.getJSONArray("charts").length());
        assertEquals("{\"status\":\"success\",\"imported\":2}", bridge.importCharts(backup.toString()));
        // imported as new live charts
        JSONArray live = list(null, false);
        assertEquals(3, live.length());
        int fresh = 0;
        for (int i = 0; i < live.length(); i++) if (live.getJSONObject(i).getLong("id") > binned) fresh++;
        assertEquals(2, fresh);
        // a chart that can't be saved rolls the whole import back
        backup.getJSONArray("charts").getJSONObject(1).remove("lat");
        assertTrue(bridge.importCharts(backup.toString()).contains("JSONException"));
        assertEquals(3, list(null, false).length());
        assertEquals("{\"status\": \"error\", \"error\": \"Unsupported backup file\"}",
                bridge.importCharts("{\"format\":\"other\",\"charts\":[]}"));
    }

    @Test
    public void brandingLocalePreferencesAndDeviceId() throws Exception {
        assertEquals("{\"status\":\"success\",\"branding\":null}", bridge.loadBranding());
        assertEquals("{\"status\": \"success\"}", bridge.saveBranding("{\"title\":\"Guru\"}"));
        assertEquals("Guru", new JSONObject(bridge.loadBranding()).getJSONObject("branding").getString("title"));
        assertTrue(bridge.saveBranding("{bad").contains("JSONException"));
        assertTrue(bridge.saveBranding("{\"logo\":\"" + "x".repeat(900000) + "\"}").contains("Branding data too large"));
        assertEquals("Guru", new JSONObject(bridge.loadBranding()).getJSONObject("branding").getString("title"));
        bridge.resetBranding();
        assertEquals("{\"status\":\"success\",\"branding\":null}", bridge.loadBranding());

        assertEquals("Valriren Astro", new JSONObject(bridge.getLocale("en")).getString("app_name"));
        assertTrue(new JSONObject(bridge.getLocale("ta")).getString("app_version").startsWith("செயலி"));
        assertEquals("{\"status\": \"error\", \"error\": \"Invalid language\"}", bridge.getLocale("../en"));

        assertEquals("", bridge.getPref("theme"));
        bridge.setPref("theme", "dark");
        assertEquals("dark", bridge.getPref("theme"));

        String id = bridge.getDeviceId();
        assertTrue(id, id.matches("KV[0-9A-HJKMNP-TV-Z]{16}"));
        assertEquals(id, bridge.getDeviceId());
    }

    @Test
    public void licenseRestoreRefusalErrorsAndOffline() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            System.setProperty("valriren.license.url", server.url());
            assertEquals("{\"success\":false,\"error\":\"No licence for this machine and email\"}",
                    bridge.licenseRestore("KV1", "a@b.org"));
            assertEquals("{\"success\":false,\"error\":\"machine and email are required\"}",
                    bridge.licenseRestore("KV1", null));
        }
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", x -> {
            x.sendResponseHeaders(503, -1);
            x.close();
        });
        empty.start();
        int port = empty.getAddress().getPort();
        System.setProperty("valriren.license.url", "http://127.0.0.1:" + port + "/");
        assertEquals("{\"success\":false,\"error\":\"HTTP 503\"}", bridge.licenseRestore("KV1", "a@b.org"));
        empty.stop(0);
        // nothing listens there now
        assertTrue(bridge.licenseRestore("KV1", "a@b.org").contains("\"offline\":true"));
        System.clearProperty("valriren.license.url");
    }

    @Test
    public void payShareAndTheirHandOffs() throws Exception {
        bridge.openPay("KV 1", "a+b@c.org", null);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://desktop.vendor.example/pay/?machine=KV+1&email=a%2Bb%40c.org&name=", pay.getDataString());

        bridge.shareText("The chart text", "Anu's chart");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Anu's chart", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Anu's chart", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The chart text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Robolectric's WebView has no print adapter and its PrintManager no print service: these record the hand-off. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                public void onLayout(PrintAttributes o, PrintAttributes n, android.os.CancellationSignal c,
                        LayoutResultCallback cb, android.os.Bundle b) { }
                public void onWrite(android.print.PageRange[] p, android.os.ParcelFileDescriptor d,
                        android.os.CancellationSignal c, WriteResultCallback cb) { }
            };
        }
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = name;
            adapter = documentAdapter;
            return null;
        }
    }

    @Test
    @Config(shadows = {PrintableWebView.class, RecordingPrintManager.class})
    public void printHandsTheWebViewsAdapterToThePrintManager() throws Exception {
        bridge.printPage("Anu");
        assertEquals("Anu", RecordingPrintManager.job);
        assertNotNull(RecordingPrintManager.adapter);
        bridge.printPage("");
        assertEquals("Horoscope", RecordingPrintManager.job);
    }
}
