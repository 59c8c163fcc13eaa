package app.astro.bridge;

import java.util.Comparator;

/**
 * Sorts indices by the first value of the arrays they refer to (descending).
 */
public final class ArrayIndexComparator implements Comparator {
    public final java.util.ArrayList values;

    public ArrayIndexComparator(java.util.ArrayList values) {
        this.values = values;
    }

    @Override
    public int compare(Object a, Object b) {
        int ia = (Integer) a;
        int ib = (Integer) b;
        // The operands are swapped, b before a, which gives descending order. Each list entry must
        // be a non-empty double[].
        double[] x = (double[]) this.values.get(ib);
        double[] y = (double[]) this.values.get(ia);
        return Double.compare(x[0], y[0]);
    }
}
