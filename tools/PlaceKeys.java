/*
 * Streams UTF-8 standard input to standard output until end of input, writing two rows for each
 * input line.
 */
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
            // The limit of 2 keeps any later bars inside the name, so "7|a|b" gives the name
            // "a|b"; a line with no bar gives a one-element array, and row[1] then throws.
            String[] row = line.split("\\|", 2);
            String key = SearchIndex.phoneticKey(row[1]);
            System.out.println(row[0] + "|a|" + key);
            // The skeleton is built from the phonetic key, not from the raw name.
            System.out.println(row[0] + "|p|" + SearchIndex.skeleton(key));
        }
    }
}
