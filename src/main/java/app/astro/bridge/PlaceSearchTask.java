/*
 * Searches the shared SearchIndex place database and returns up to a limit of matches as a JSON
 * string. Tamil-block input is first transliterated to Latin letters. Candidate place ids then
 * gather scores from several key lookups, and the candidates are loaded and ranked by score plus a
 * population bonus. The best 800 are re-ranked by name similarity. Each emitted result carries a
 * Tamil alternate name when one exists.
 */
package app.astro.bridge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class PlaceSearchTask implements Task {
    public final String query;
    public final int limit;

    public PlaceSearchTask(String query, int limit) {
        this.query = query;
        this.limit = limit;
    }

    @Override
    public String run() {
        final SQLiteDatabase database = SearchIndex.db;
        // A null db means the index is not open yet. A recorded init error is reported in
        // preference to the preparing status.
        if (database == null) {
            if (SearchIndex.initError != null) {
                return AppUtils.errorJson(SearchIndex.initError);
            }
            return "{\"status\": \"preparing\", \"results\": []}";
        }
        final String q = query == null ? "" : query.trim();
        // Queries shorter than two characters after trimming, such as " a ", return empty success
        // without querying.
        if (q.length() < 2) {
            return "{\"status\": \"success\", \"results\": []}";
        }
        // An out-of-range limit is reset rather than clamped: 0 or 50 gives 10, while 30 stays 30.
        final int lim = (limit < 1 || limit > 30) ? 10 : limit;

        // Tamil script → Latin transliteration
        String tm = q;
        // The first character in the Tamil block triggers transliteration of the whole query, and
        // then the loop stops. Without such a character, tm stays equal to q.
        for (int i = 0; i < q.length(); i++) {
            char code = q.charAt(i);
            if (code >= 0x0B80 && code <= 0x0BFF) {
                final StringBuilder translit = new StringBuilder();
                final int len = q.length();
                int j = 0;
                while (j < len) {
                    char ch = q.charAt(j);
                    // Tamil consonant letters
                    int k = "\u0b95\u0b99\u0b9a\u0b9e\u0b9f\u0ba3\u0ba4\u0ba8\u0baa\u0bae\u0baf\u0bb0\u0bb2\u0bb5\u0bb4\u0bb3\u0bb1\u0ba9\u0b9c\u0bb7\u0bb8\u0bb9"
                            .indexOf(ch);
                    final HashMap<Character, String> consonants = SearchIndex.consonants;
                    if (k >= 0) {
                        final String base = consonants.get(ch);
                        final HashMap<Character, String> signs = SearchIndex.vowelSigns;
                        char nxt = '\0';
                        if (j + 1 < len) {
                            nxt = q.charAt(j + 1);
                        }
                        // A consonant followed by U+0BCD gives its base alone. A consonant
                        // followed by a mapped vowel sign gives the base plus that sign's letters.
                        // A bare consonant gets an inherent 'a'. Each branch advances past every
                        // character it used.
                        if (nxt == '\u0bcd') {
                            translit.append(base);
                            j += 2;
                        } else if (signs.containsKey(nxt)) {
                            translit.append(base);
                            translit.append(signs.get(nxt));
                            j += 2;
                        } else {
                            translit.append(base);
                            translit.append('a');
                            j += 1;
                        }
                    } else if (consonants.containsKey(ch)) {
                        translit.append(consonants.get(ch));
                        j += 1;
                    } else if (ch == '\u0b82' || ch == '\u0b83') {
                        j += 1;
                    } else {
                        translit.append(ch);
                        j += 1;
                    }
                }
                tm = translit.toString();
                break;
            }
        }
        // latin is true when NFKD plus stripping combining marks leaves only ASCII, so "é" counts
        // as Latin.
        boolean latin = Normalizer.normalize(q, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "").matches("^[\\x00-\\x7f]*$");

        // Candidate place ids → score
        final HashMap<Long, Double> scores = new HashMap<>();
        // Non-Latin queries also search the raw alternate names. The range name >= q and < q +
        // U+FFFF catches names starting with q, with score 100.
        if (!latin) {
            SearchIndex.collectIds(database.rawQuery("SELECT place_id FROM alt WHERE name >= ? AND name < ? LIMIT 300",
                    new String[]{q, q + "\uffff"}), scores, 100.0);
        }
        final String akey = SearchIndex.phoneticKey(tm);
        String skel = SearchIndex.skeleton(akey);
        final String qn = SearchIndex.normalizeName(tm);
        // Phonetic keys offer 90 for an exact match and 70 for a longer key beginning with it. The
        // strict > keeps the exact key out of the prefix query.
        if (!akey.isEmpty()) {
            SearchIndex.collectIds(database.rawQuery("SELECT pid FROM keys WHERE kind='a' AND k = ? LIMIT 3000",
                    new String[]{akey}), scores, 90.0);
            SearchIndex.collectIds(database.rawQuery("SELECT pid FROM keys WHERE kind='a' AND k > ? AND k < ? LIMIT 3000",
                    new String[]{akey, akey + "\uffff"}), scores, 70.0);
        }
        if (skel.length() >= 3) {
            SearchIndex.collectIds(database.rawQuery("SELECT pid FROM keys WHERE kind='p' AND k = ? LIMIT 6000",
                    new String[]{skel}), scores, 60.0);
            SearchIndex.collectIds(database.rawQuery("SELECT pid FROM keys WHERE kind='p' AND k > ? AND k < ? LIMIT 6000",
                    new String[]{skel, skel + "\uffff"}), scores, 40.0);
        }
        if (scores.isEmpty()) {
            return "{\"status\": \"success\", \"results\": []}";
        }

        // Fetch the candidates, rank by phonetic score + population bonus
        final ArrayList<Long> pids = new ArrayList<>(scores.keySet());
        final ArrayList<String[]> rows = new ArrayList<>();   // [id,name,cc,a1,a2,tz]
        final ArrayList<double[]> coords = new ArrayList<>(); // [lat, lon, id]
        final ArrayList<double[]> sortKey = new ArrayList<>();// [score + population bonus, score]
        // Ids are loaded in chunks of at most 500 bound parameters each, so 1203 ids run as 500,
        // 500 and 203.
        for (int start = 0; start < pids.size(); start += 500) {
            final List<Long> chunk = pids.subList(start, Math.min(pids.size(), start + 500));
            final StringBuilder marks = new StringBuilder();
            for (int i = 0; i < chunk.size(); i++)
                marks.append(i == 0 ? "?" : ",?");
            final String[] args = new String[chunk.size()];
            for (int i = 0; i < args.length; i++)
                args[i] = String.valueOf(chunk.get(i));
            try (Cursor cr = database.rawQuery("SELECT id,name,cc,admin1,admin2,lat,lon,pop,fcode,tz "
                    + "FROM places WHERE id IN (" + marks + ")", args)) {
                while (cr.moveToNext()) {
                    final long id = cr.getLong(0);
                    final double pop = SearchIndex.popularityBonus(cr.getLong(7), cr.getString(8));
                    rows.add(new String[]{String.valueOf(id), cr.getString(1), cr.getString(2),
                            cr.getString(3), cr.getString(4), cr.getString(9)});
                    coords.add(new double[]{cr.getDouble(5), cr.getDouble(6), id});
                    // rows, coords and sortKey grow together, so one index addresses the same
                    // place in all three.
                    sortKey.add(new double[]{scores.get(id) + pop, scores.get(id)});
                }
            }
        }
        final int n = rows.size();
        final Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        // Sorting boxed indices leaves the three parallel lists in place.
        Arrays.sort(order, new ArrayIndexComparator(sortKey));

        // Re-rank the top 800 by string similarity
        final ArrayList<double[]> finalKey = new ArrayList<>();
        for (int i = 0; i < Math.min(800, n); i++) {
            final int r = order[i];
            final String nm = SearchIndex.normalizeName(rows.get(r)[1]);
            // The prefix score is the query against the name cut to the query's length, times
            // 0.92. With a full score of 0.5 and a prefix score of 1.0, sim is 0.92.
            final double sim = Math.max(
                    SearchIndex.similarity(qn, nm),
                    SearchIndex.similarity(qn, nm.substring(0, Math.min(nm.length(), qn.length()))) * 0.92);
            // Rows whose base score is below 70 need a sim of at least 0.55. A score of 60 with a
            // sim of 0.6 stays, with key 60 + bonus + 18.
            if (sortKey.get(r)[1] < 70.0 && sim < 0.55) {
                continue;
            }
            finalKey.add(new double[]{sortKey.get(r)[0] + sim * 30.0, r});
        }
        Collections.sort(finalKey, new FirstValueComparator());

        // Emit the results as JSON
        final StringBuilder out = new StringBuilder("{\"status\": \"success\", \"results\": [");
        // Only the first lim ranked entries are emitted, each with its own lookup for a Tamil name
        // that stays empty when none exists.
        for (int i = 0, m = Math.min(lim, finalKey.size()); i < m; i++) {
            final int r = (int) finalKey.get(i)[1];
            final String[] row = rows.get(r);
            final double[] coord = coords.get(r);
            String ta = "";
            try (Cursor at = database.rawQuery("SELECT name FROM alt WHERE place_id = ? AND lang = 'ta' LIMIT 1",
                    new String[]{row[0]})) {
                if (at.moveToFirst())
                    ta = at.getString(0);
            }
            if (i > 0)
                out.append(',');
            out.append("{\"id\":").append(row[0])
                    .append(",\"name\":\"").append(AppUtils.escapeJson(row[1]))
                    .append("\",\"ta\":\"").append(AppUtils.escapeJson(ta))
                    .append("\",\"cc\":\"").append(AppUtils.escapeJson(row[2]))
                    .append("\",\"admin1\":\"").append(AppUtils.escapeJson(row[3]))
                    .append("\",\"admin2\":\"").append(AppUtils.escapeJson(row[4]))
                    .append("\",\"tz\":\"").append(AppUtils.escapeJson(row[5]))
                    .append("\",\"lat\":").append(coord[0])
                    .append(",\"lon\":").append(coord[1]).append('}');
        }
        out.append("]}");
        return out.toString();
    }
}
