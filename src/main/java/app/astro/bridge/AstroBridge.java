/*
 * Exposes calculation, chart storage, settings, sharing, licensing and place search to the page
 * through JavascriptInterface methods. Most methods wrap a task object in runToJson, which turns a
 * null or empty result, or any throwable, into an error envelope; saveChart and
 * calculateSolarUpagrahas repeat that handling inline. UI actions such as sharing, printing and
 * payment are posted to the UI thread and return nothing to the page. The constructor sets up the
 * preferences and chart database that the tasks reach through the bridge, and it also starts the
 * one-time place database install.
 */
package app.astro.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valriren.astro.KvmAstroCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * JavaScript interface for the bundled web UI. Calculation and storage calls
 * return JSON strings; failures come back as an error envelope instead of
 * being thrown into the page.
 */
public final class AstroBridge {

    /** Runs a task; an empty result or any throwable becomes an error JSON. */
    public static String runToJson(Task t) {
        // Catching Throwable also turns Errors into envelopes. An IllegalStateException with
        // message "x", for example, yields the error text "IllegalStateException: x", and a null
        // message shows as "null".
        try {
            String r = t.run();
            return (r == null || r.isEmpty()) ? AppUtils.errorJson("Empty result") : r;
        } catch (Throwable e) {
            return AppUtils.errorJson(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public final Activity activity;
    public final WebView webView;
    public final SharedPreferences prefs;
    public final ChartDatabase chartDb;

    public final File dataDir;

    /**
     * ChartDatabase is built on the application context, so the helper does not hold the activity;
     * SQLiteOpenHelper opens the file only when a database is first requested.
     */
    public AstroBridge(Activity a, WebView wv, File dataDir) {
        activity = a;
        webView = wv;
        this.dataDir = dataDir;
        chartDb = new ChartDatabase(a.getApplicationContext(), "valriren_charts.db", null, 1);
        prefs = a.getSharedPreferences("valriren_prefs", Activity.MODE_PRIVATE);
        startPlaceDbInstall(a.getApplicationContext());
    }

    /** Opens the place database on a background thread, once per process. */
    private static void startPlaceDbInstall(Context app) {
        // Locking on SearchIndex.class lets bridges created back to back, e.g. after activity
        // recreation, start at most one installer thread. loading is set under the lock before the
        // thread runs.
        synchronized (SearchIndex.class) {
            if (SearchIndex.db != null || SearchIndex.loading) return;
            SearchIndex.loading = true;
            new Thread(
                    new PlaceDbInstaller(app), "place-db").start();
        }
    }

    /** Copies core_bundle.js from the assets into filesDir again whenever the app was updated. */
    public final File ensureCoreBundle() throws PackageManager.NameNotFoundException, IOException {
        File file = new File(activity.getFilesDir(), "core_bundle.js");
        long lastUpdateTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        // The bundle is copied again when the file is missing or when the stored stamp differs
        // from the package's lastUpdateTime. A fresh install has no stamp, and the default of 0
        // does not match a real update time.
        if (file.exists() && prefs.getLong("bundle_stamp", 0L) == lastUpdateTime) {
            return file;
        }
        try (InputStream in = activity.getAssets().open("core_bundle.js");
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // The stamp is written only after the copy finishes without throwing, so an interrupted
        // copy keeps the old stamp and the next call copies again.
        prefs.edit().putLong("bundle_stamp", lastUpdateTime).apply();
        return file;
    }

    @JavascriptInterface
    public String getChart(double chartId) {
        // The id arrives as a double because JavaScript numbers are doubles. Each chart method
        // wraps it in ChartRecordTask and differs only in the mode number, here 2.
        return runToJson(new ChartRecordTask(this, chartId, 2));
    }

    /** Delete a chart by ID. */
    @JavascriptInterface
    public String deleteChart(double chartId) {
        return runToJson(new ChartRecordTask(this, chartId, 1));
    }

    /** Restore a deleted chart. */
    @JavascriptInterface
    public String restoreChart(double chartId) {
        return runToJson(new ChartRecordTask(this, chartId, 0));
    }

    /** Permanently delete a soft-deleted chart. */
    @JavascriptInterface
    public String purgeChart(double chartId) {
        return runToJson(new ChartRecordTask(this, chartId, 3));
    }

    @JavascriptInterface
    public String listCharts(String query, boolean deleted) {
        return runToJson(new ChartListTask(this, query, deleted));
    }

    @JavascriptInterface
    public String exportCharts() {
        // Unlike the other AppDataTask calls, this one is handed the chart database rather than
        // the bridge.
        return runToJson(new AppDataTask(chartDb, 3));
    }

    @JavascriptInterface
    public String importCharts(String mirrorJson) {
        return runToJson(new SettingsTask(this, mirrorJson, 2));
    }

    /** Save or update a chart. Returns the ID as JSON. */
    @JavascriptInterface
    public String saveChart(String chartJson) {
        // Same handling as runToJson, written inline. A validation failure inside saveChart comes
        // back as a non-empty error envelope string and is passed through as it is.
        try {
            String r = chartDb.saveChart(chartJson);
            return r == null || r.isEmpty() ? AppUtils.errorJson("Empty result") : r;
        } catch (Throwable e) {
            return AppUtils.errorJson(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String calculateSunrise(int y, int mo, int d, double lat, double lon, double tz, String place, String aid) {
        return runToJson(new AstroJsonTask(this, y, mo, d, lat, lon, tz, place, aid, 0));
    }

    @JavascriptInterface
    public String calculatePanchangam(int y, int mo, int d, double lat, double lon, double tz, String place, String aid) {
        return runToJson(new AstroJsonTask(this, y, mo, d, lat, lon, tz, place, aid, 1));
    }

    @JavascriptInterface
    public String panchangamFull(String dateIso, double lat, double lon, double tz) {
        return runToJson(new PanchangamDailyTask(this, dateIso, lat, lon, tz));
    }

    @JavascriptInterface
    public String calculateSolarUpagrahas(double julianDay) {
        try {
            String r = KvmAstroCore.calculateSolarUpagrahasJson(julianDay);
            return r == null || r.isEmpty() ? AppUtils.errorJson("Empty result") : r;
        } catch (Throwable e) {
            return AppUtils.errorJson(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String calculateHoroscope(int y, int mo, int d, int h, int mi,
            double lat, double lon, double tz, double birthJd, String aid) {
        return runToJson(new HoroscopeTask(
                this, y, mo, d, h, mi, lat, lon, tz, birthJd, aid));
    }

    @JavascriptInterface
    public String calculateMandiGulika(int y, int mo, int d, int h, int mi,
            double lat, double lon, String tzName, double tzOffset,
            double jd, String upagrahaMode, String aid) {
        return runToJson(new MandiGulikaTask(
                this, y, mo, d, h, mi, lat, lon, tzName, tzOffset,
                jd, upagrahaMode, aid));
    }

    @JavascriptInterface
    public void shareText(String text, String title) {
        // JavascriptInterface methods run on a WebView background thread, so anything that touches
        // views or starts activities is posted to the UI thread, and the page gets no return
        // value.
        activity.runOnUiThread(new UiTaskRunnable(this, title, text, 0));
    }

    @JavascriptInterface
    public void printPage(String jobName) {
        activity.runOnUiThread(new AppActionRunnable(this, jobName, 0));
    }

    @JavascriptInterface
    public String jamakolPrasnam(String prasnaDate, String time, double lat, double lon, double tzOffset) {
        return runToJson(new PrasnamTask(this, prasnaDate, time, lat, lon, tzOffset, 1));
    }

    @JavascriptInterface
    public String upagrahaPrasnam(String upagrahaPrasnaDate, String time, double lat, double lon, double tzOffset) {
        return runToJson(new PrasnamTask(this, upagrahaPrasnaDate, time, lat, lon, tzOffset, 0));
    }

    @JavascriptInterface
    public String matchDetail(int girlNakshatra, int boyNakshatra, int girlRasi, int boyRasi) {
        return runToJson(new MatchDetailTask(this, girlNakshatra, boyNakshatra, girlRasi, boyRasi));
    }

    @JavascriptInterface
    public String loadBranding() {
        return runToJson(new AppDataTask(this, 2));
    }

    @JavascriptInterface
    public String saveBranding(String brandingJson) {
        return runToJson(new SettingsTask(this, brandingJson, 0));
    }

    @JavascriptInterface
    public String resetBranding() {
        return runToJson(new AppDataTask(this, 1));
    }

    @JavascriptInterface
    public String getLocale(String lang) {
        return runToJson(new SettingsTask(this, lang, 1));
    }

    @JavascriptInterface
    public String getStore() { return "direct"; }

    @JavascriptInterface
    public String appInfo() { return runToJson(new AppDataTask(this, 0)); }

    /** General UI preferences backed by SharedPreferences. */
    @JavascriptInterface
    public String getPref(String key) {
        // Keys are stored with a "pref_" prefix so that names chosen by the page cannot collide
        // with internal entries such as "bundle_stamp". An unset key reads as the empty string.
        return prefs.getString("pref_" + key, "");
    }

    @JavascriptInterface
    public void setPref(String key, String value) {
        // A null value is stored as the empty string, which matches what getPref returns for a
        // missing key; apply writes asynchronously.
        prefs.edit().putString("pref_" + key, value == null ? "" : value).apply();
    }

    /** Stable per-device id (sha256 of ANDROID_ID), Crockford base32 format. */
    @JavascriptInterface
    public String getDeviceId() {
        try {
            String aid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Prefixing ANDROID_ID with a fixed string before hashing keeps the id derived from it
            // but different from a plain hash of ANDROID_ID.
            byte[] h = md.digest(("kv-mobile|" + aid).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
            StringBuilder sb = new StringBuilder("KV");
            // Only the first 16 of the 32 digest bytes are used, and each is reduced modulo 32 to
            // one alphabet character. Byte 0xC5, for example, is 197, and 197 % 32 = 5 gives '5'.
            // The result is "KV" plus 16 characters.
            for (int i = 0; i < 16; i++) sb.append(alphabet.charAt((h[i] & 0xFF) % alphabet.length()));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public String licenseRestore(String deviceId, String email) {
        // Offline fallback: Tamil "no internet connection".
        final String OFFLINE = "{\"success\":false,\"offline\":true,\"error\":\"\u0b87\u0ba3\u0bc8\u0baf \u0b87\u0ba3\u0bc8\u0baa\u0bcd\u0baa\u0bc1 \u0b87\u0bb2\u0bcd\u0bb2\u0bc8\"}";

        java.net.HttpURLConnection c = null;
        try {
            // The endpoint can be replaced through the valriren.license.url system property.
            java.net.URL u = new java.net.URL(System.getProperty("valriren.license.url", "https://api.vendor.example/api/v2/license/offline/restore"));
            c = (java.net.HttpURLConnection) u.openConnection();
            // Timeouts of 8 s to connect and 10 s to read bound how long the calling thread waits;
            // a timeout lands in the catch and returns the offline envelope.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);

            JSONObject req = new JSONObject();
            req.put("machine", deviceId);
            req.put("email", email);
            byte[] body = req.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            java.io.OutputStream os = c.getOutputStream();
            os.write(body);

            int code = c.getResponseCode();
            // For status 400 and above the body is read from the error stream, so a server's JSON
            // error reaches the page unchanged. getErrorStream may return null, which leaves the
            // buffer empty.
            java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();

            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            if (in != null) {
                int n;
                while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            }
            // An empty body, such as a 500 with no content, becomes {"success":false,"error":"HTTP
            // 500"}.
            if (buf.size() == 0) {
                return "{\"success\":false,\"error\":\"HTTP " + code + "\"}";
            }
            return buf.toString("UTF-8");
        } catch (Exception e) {
            // Every exception, not only network ones, maps to the offline envelope.
            return OFFLINE;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Builds the payment page URL and hands it to the UI thread. */
    @JavascriptInterface
    public void openPay(String deviceId, String email, String name) {
        try {
            // Only name is defaulted. A null deviceId or email makes URLEncoder.encode throw, and
            // the catch below drops the request without telling the page.
            String n = name == null ? "" : name;
            String url = "https://desktop.vendor.example/pay/?machine="
                + java.net.URLEncoder.encode(deviceId, "UTF-8")
                + "&email=" + java.net.URLEncoder.encode(email, "UTF-8")
                + "&name=" + java.net.URLEncoder.encode(n, "UTF-8");
            // Mode 1 of AppActionRunnable receives the URL; mode 0 receives the print job name.
            activity.runOnUiThread(new AppActionRunnable(this, url, 1));
        } catch (Exception e) {
            // Best-effort.
        }
    }

    @JavascriptInterface
    public String placeSearch(String query, int limit) {
        // Place search and status need no bridge state, so these tasks are built without it.
        return runToJson(new PlaceSearchTask(query, limit));
    }

    @JavascriptInterface
    public String placeDbStatus() {
        return runToJson(new ReadyStatusTask());
    }

}
