/*
 * Each run serves one request chosen by kind and returns a JSON string: 0 merges native kernel
 * info with the core and app versions, 1 clears the stored branding, 2 reads it back, and any
 * other kind dumps every chart row. Kinds 0–2 use an AstroBridge's data directory, activity and
 * preferences, and the rest opens the chart database for reading. JSON and package lookup failures
 * are thrown to the caller rather than turned into error JSON.
 */
package app.astro.bridge;

import com.valriren.astro.KvmAstroCore;

/**
 * Builds the JSON for kernel info, branding and chart export; {@code kind} selects the operation.
 */
public final class AppDataTask implements Task {
    /**
     * payload must be an AstroBridge for kinds 0–2 and a ChartDatabase otherwise; any other type
     * throws ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public AppDataTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public String run() throws android.content.pm.PackageManager.NameNotFoundException, org.json.JSONException {
        switch (this.kind) {
            case 0: {
                AstroBridge app = (AstroBridge) this.payload;
                // The native call returns JSON text, and parsing it lets the two version fields be
                // added before the object is serialized again.
                String json = KvmAstroCore.getKernelInfoJson(app.dataDir.getAbsolutePath());
                org.json.JSONObject info = new org.json.JSONObject(json);
                info.put("core_version", KvmAstroCore.getVersion());
                android.content.Context ctx = app.activity;
                info.put("app_version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
                return info.toString();
            }
            case 1: {
                ((AstroBridge) this.payload).prefs.edit().remove("branding_json").apply();
                return "{\"status\": \"success\"}";
            }
            case 2: {
                AstroBridge app = (AstroBridge) this.payload;
                String raw = app.prefs.getString("branding_json", "");
                // An empty or missing setting yields JSONObject.NULL, which serializes as null,
                // giving {"status":"success","branding":null}; a stored string that is not a JSON
                // object throws JSONException.
                Object branding = raw.isEmpty() ? org.json.JSONObject.NULL : new org.json.JSONObject(raw);
                return new org.json.JSONObject().put("status", "success").put("branding", branding).toString();
            }
            default: {
                ChartDatabase chartDb = (ChartDatabase) this.payload;
                org.json.JSONArray charts = new org.json.JSONArray();
                android.database.sqlite.SQLiteDatabase db = chartDb.getReadableDatabase();
                // There is no deleted_at filter, so charts in the recycle bin are exported too,
                // and ordering by id keeps the list order stable.
                try (android.database.Cursor cursor = db.query("charts", ChartDatabase.COLUMNS, null, null, null, null, "id ASC")) {
                    while (cursor.moveToNext()) {
                        charts.put(ChartDatabase.cursorToJson(cursor));
                    }
                }
                return new org.json.JSONObject()
                        .put("status", "success")
                        .put("format", "valriren-charts-v1")
                        .put("charts", charts)
                        .toString();
            }
        }
    }
}
