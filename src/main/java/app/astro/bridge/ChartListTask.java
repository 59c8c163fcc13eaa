/*
 * Reads charts from the bridge's chart database, newest updated_at first. It picks trashed rows
 * (deleted_at set) or live rows (deleted_at null) according to the deleted flag. The result is a
 * JSON object holding a success status and a charts array built row by row with
 * ChartDatabase.cursorToJson.
 */
package app.astro.bridge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live (deleted=false) or trashed chart list, optionally filtered by name/place/phone.
 */
public final class ChartListTask implements Task {
    public final AstroBridge bridge;
    public final String query;
    public final boolean deleted;

    public ChartListTask(AstroBridge bridge, String query, boolean deleted) {
        this.bridge = bridge;
        this.query = query;
        this.deleted = deleted;
    }

    @Override
    public String run() throws JSONException {
        SQLiteDatabase database = bridge.chartDb.getReadableDatabase();
        String where = deleted ? "deleted_at IS NOT NULL" : "deleted_at IS NULL";
        String[] args = null;
        // A null or whitespace-only query adds no filter. Otherwise the trimmed text is matched as
        // a substring through bound arguments, so " ram " becomes %ram% and is checked against
        // name, place and phone.
        if (query != null && !query.trim().isEmpty()) {
            where += " AND (name LIKE ? OR place LIKE ? OR phone LIKE ?)";
            String like = "%" + query.trim() + "%";
            args = new String[]{like, like, like};
        }
        JSONArray array = new JSONArray();
        try (Cursor cursor = database.query("charts", ChartDatabase.COLUMNS, where, args, null, null, "updated_at DESC")) {
            while (cursor.moveToNext()) {
                array.put(ChartDatabase.cursorToJson(cursor));
            }
        }
        return new JSONObject().put("status", "success").put("charts", array).toString();
    }
}
