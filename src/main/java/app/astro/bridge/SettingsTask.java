/*
 * Handles three settings requests chosen by kind: 0 validates branding JSON and stores it in
 * preferences, 1 returns a bundled locale file, and any other kind imports charts from a backup in
 * the export format. Failed checks return AppUtils error JSON. Malformed JSON and asset read
 * errors are thrown instead.
 */
package app.astro.bridge;

public final class SettingsTask implements Task {
    public final int kind;
    public final AstroBridge app;
    public final String data;

    public SettingsTask(AstroBridge app, String data, int kind) {
        this.kind = kind;
        this.app = app;
        this.data = data;
    }

    @Override
    public String run() throws java.io.IOException, org.json.JSONException {
        switch (this.kind) {
            case 0: {
                // Null data and data over 900000 characters both get the size error below; valid
                // text is parsed only to check it is a JSON object, and an invalid value throws
                // before anything is stored.
                if (data != null && data.length() <= 900000) {
                    new org.json.JSONObject(data);
                    app.prefs.edit().putString("branding_json", data).apply();
                    return "{\"status\": \"success\"}";
                }
                return AppUtils.errorJson("Branding data too large (logo max ~600 KB)");
            }
            case 1: {
                // The whole string must be two or three lowercase letters, so "ta" opens
                // ui/locales/ta.json while "en-US" or "../x" is rejected.
                if (data != null && data.matches("[a-z]{2,3}")) {
                    try (java.io.InputStream is = app.activity.getAssets().open("ui/locales/" + data + ".json")) {
                        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        while (true) {
                            int read = is.read(chunk);
                            if (read != -1) {
                                buffer.write(chunk, 0, read);
                            } else {
                                // Decoding once, after all chunks are buffered, keeps multi-byte
                                // UTF-8 characters that were split across chunk boundaries intact.
                                return buffer.toString(java.nio.charset.StandardCharsets.UTF_8.name());
                            }
                        }
                    }
                }
                return AppUtils.errorJson("Invalid language");
            }
            default: {
                ChartDatabase chartDb = this.app.chartDb;
                org.json.JSONObject backup = new org.json.JSONObject(data);
                // optString returns an empty string when format is absent, so such files get this
                // error too.
                if (!"valriren-charts-v1".equals(backup.optString("format"))) {
                    return AppUtils.errorJson("Unsupported backup file");
                }
                org.json.JSONArray charts = backup.getJSONArray("charts");
                int count = 0;
                android.database.sqlite.SQLiteDatabase db = chartDb.getWritableDatabase();
                // All saves share one transaction, and an exception skips
                // setTransactionSuccessful, so endTransaction discards this import's writes made
                // through this database.
                db.beginTransaction();
                try {
                    for (int i = 0; i < charts.length(); i++) {
                        org.json.JSONObject chart = charts.getJSONObject(i);
                        // Imported charts are saved without their original id.
                        chart.remove("id");
                        String result = chartDb.saveChart(chart.toString());
                        // A chart whose save status is not success is skipped and not counted, and
                        // it does not stop the import.
                        if ("success".equals(new org.json.JSONObject(result).optString("status"))) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return new org.json.JSONObject().put("status", "success").put("imported", count).toString();
            }
        }
    }
}
