/*
 * Each run performs one chart-table operation chosen by kind: 0 clears deleted_at to restore a
 * chart, 1 stamps it with the current time to move it to the recycle bin, 2 reads one row, and any
 * other kind removes a row for good. Rows are matched by an id bound as a query argument. When no
 * row matches, the AppUtils error JSON is returned instead of an exception.
 */
package app.astro.bridge;

public final class ChartRecordTask implements Task {
    public final int kind;
    public final AstroBridge app;
    /**
     * Stored as a double and truncated toward zero by each case, so 42.9 selects id 42.
     */
    public final double chartId;

    public ChartRecordTask(AstroBridge app, double chartId, int kind) {
        this.kind = kind;
        this.app = app;
        this.chartId = chartId;
    }

    @Override
    public String run() throws org.json.JSONException {
        switch (this.kind) {
            case 0: {
                long id = (long) this.chartId;
                android.content.ContentValues values = new android.content.ContentValues();
                values.putNull("deleted_at");
                android.database.sqlite.SQLiteDatabase db = this.app.chartDb.getWritableDatabase();
                // update returns the number of matched rows, so 0 means no chart has this id;
                // restoring a chart that is not in the bin still succeeds.
                int updated = db.update("charts", values, "id=?", new String[]{String.valueOf(id)});
                if (updated > 0) {
                    return new org.json.JSONObject().put("status", "success").toString();
                }
                return AppUtils.errorJson("Chart not found");
            }
            case 1: {
                long id = (long) this.chartId;
                android.content.ContentValues values = new android.content.ContentValues();
                // Milliseconds since the epoch; deleting a chart that is already in the bin
                // overwrites its earlier timestamp.
                values.put("deleted_at", System.currentTimeMillis());
                android.database.sqlite.SQLiteDatabase db = this.app.chartDb.getWritableDatabase();
                int updated = db.update("charts", values, "id=?", new String[]{String.valueOf(id)});
                if (updated > 0) {
                    return new org.json.JSONObject().put("status", "success").toString();
                }
                return AppUtils.errorJson("Chart not found");
            }
            case 2: {
                long id = (long) this.chartId;
                android.database.sqlite.SQLiteDatabase db = this.app.chartDb.getReadableDatabase();
                try (android.database.Cursor cursor = db.query("charts", ChartDatabase.COLUMNS, "id=?", new String[]{String.valueOf(id)}, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        return new org.json.JSONObject()
                                .put("status", "success")
                                .put("chart", ChartDatabase.cursorToJson(cursor))
                                .toString();
                    }
                    return AppUtils.errorJson("Chart not found");
                }
            }
            default: {
                long id = (long) this.chartId;
                android.database.sqlite.SQLiteDatabase db = this.app.chartDb.getWritableDatabase();
                // The deleted_at condition means a row can only be removed here after kind 1 has
                // put it in the recycle bin.
                int deleted = db.delete("charts", "id=? AND deleted_at IS NOT NULL", new String[]{String.valueOf(id)});
                if (deleted > 0) {
                    return new org.json.JSONObject().put("status", "success").toString();
                }
                return AppUtils.errorJson("Only items in the recycle bin can be deleted permanently");
            }
        }
    }
}
