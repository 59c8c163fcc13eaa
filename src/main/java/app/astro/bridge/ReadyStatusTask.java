/*
 * Reports whether SearchIndex has an open database: ready true once it does, the init error if
 * loading failed, otherwise ready false.
 */
package app.astro.bridge;

public final class ReadyStatusTask implements Task {
    @Override
    public String run() {
        if (SearchIndex.db != null) {
            return "{\"status\": \"success\", \"ready\": true}";
        }
        if (SearchIndex.initError != null) {
            return AppUtils.errorJson(SearchIndex.initError);
        }
        return "{\"status\": \"success\", \"ready\": false}";
    }
}
