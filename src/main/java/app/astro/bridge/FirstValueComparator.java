package app.astro.bridge;

import java.util.Comparator;

/**
 * Orders double[] rows by element 0, largest first. NaN sorts ahead of all numbers.
 */
public final class FirstValueComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        return Double.compare(((double[])b)[0], ((double[])a)[0]);
    }
}
