/*
 * Stores chart records in one SQLite table and converts them to and from JSON for the bridge.
 * saveChart validates page JSON and writes it as a chart, returning a status JSON string.
 * cursorToJson turns a query row back into JSON by column position, so COLUMNS must follow the
 * table's column order.
 */
package app.astro.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored chart records.
 */
public final class ChartDatabase extends SQLiteOpenHelper {

    /**
     * The order matches the CREATE TABLE column order, so a SELECT * cursor lines up index by
     * index with cursorToJson.
     */
    public static final String[] COLUMNS = {
        "id", "name", "gender", "birth_date", "birth_time", "place",
        "lat", "lon", "tz", "tz_name", "phone", "notes",
        "created_at", "updated_at", "deleted_at"
    };

    public ChartDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE charts ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name TEXT NOT NULL, gender TEXT, birth_date TEXT NOT NULL, birth_time TEXT NOT NULL,"
            + "place TEXT, lat REAL NOT NULL, lon REAL NOT NULL, tz REAL NOT NULL, tz_name TEXT,"
            + "phone TEXT, notes TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,"
            + " deleted_at INTEGER)");
        db.execSQL("CREATE INDEX idx_charts_name ON charts(name)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one schema version today
    }

    /** One cursor row as a JSON object keyed by column name. */
    public static JSONObject cursorToJson(Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < COLUMNS.length; i++) {
            // SQL NULL, such as an unset deleted_at, becomes JSONObject.NULL so that the key is
            // still present in the output.
            if (cursor.isNull(i)) { row.put(COLUMNS[i], JSONObject.NULL); continue; }
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: row.put(COLUMNS[i], cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT:   row.put(COLUMNS[i], cursor.getDouble(i)); break;
                default:                        row.put(COLUMNS[i], cursor.getString(i));
            }
        }
        return row;
    }

    /** Inserts a chart, or updates it when the JSON carries a positive id. */
    public final String saveChart(String dataJson) throws JSONException {
        JSONObject data = new JSONObject(dataJson);
        // The name is trimmed, so a name of only whitespace is rejected with an error envelope
        // rather than an exception.
        String name = data.optString("name", "").trim();
        if (name.isEmpty()) return AppUtils.errorJson("Name is required");
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("gender", data.optString("gender", ""));
        // Required fields use getString and getDouble, which throw JSONException when the field is
        // missing, and the bridge turns that into an error envelope. Optional text fields default
        // to the empty string.
        values.put("birth_date", data.getString("birth_date"));
        values.put("birth_time", data.getString("birth_time"));
        values.put("place", data.optString("place", ""));
        values.put("lat", data.getDouble("lat"));
        values.put("lon", data.getDouble("lon"));
        values.put("tz", data.getDouble("tz"));
        values.put("tz_name", data.optString("tz_name", ""));
        values.put("phone", data.optString("phone", ""));
        values.put("notes", data.optString("notes", ""));
        values.put("updated_at", now);
        SQLiteDatabase db = getWritableDatabase();
        long id = data.optLong("id", 0);
        // A positive id updates that row and leaves created_at and deleted_at untouched, and 0
        // rows affected means no such id exists. An id of 0, a negative id or a missing one
        // inserts a new row; id 7, for example, updates row 7.
        if (id > 0) {
            if (db.update("charts", values, "id=?", new String[] { String.valueOf(id) }) == 0)
                return AppUtils.errorJson("Chart not found");
        } else {
            values.put("created_at", now);
            id = db.insertOrThrow("charts", null, values);
        }
        return new JSONObject().put("status", "success").put("id", id).toString();
    }
}
