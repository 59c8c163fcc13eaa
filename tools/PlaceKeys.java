import app.astro.bridge.SearchIndex;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads "id|name" lines and prints the keys rows for each name as "pid|kind|k" data lines: kind 'a'
 * the phonetic key, kind 'p' the skeleton, built as PlaceSearchTask builds them from a query.
 */
public class PlaceKeys {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] row = line.split("\\|", 2);
            String skel = SearchIndex.phoneticKey(row[1]);
            for (String[] m : SearchIndex.replacements)
                skel = skel.replace(m[0], m[1]);
            skel = skel.replaceAll("[aeiouyh]", "");
            skel = skel.replaceAll("(.)\\1+", "$1").replace(" ", "");
            System.out.println(row[0] + "|a|" + SearchIndex.phoneticKey(row[1]));
            System.out.println(row[0] + "|p|" + skel);
        }
    }
}
