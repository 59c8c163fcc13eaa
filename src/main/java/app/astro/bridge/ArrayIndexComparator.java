package app.astro.bridge;

import java.util.Comparator;

/**
 * Sorts indices by the first value of the arrays they refer to (descending).
 */
public final class ArrayIndexComparator implements Comparator<Integer> {
    public final java.util.ArrayList<double[]> values;

    public ArrayIndexComparator(java.util.ArrayList<double[]> values) {
        this.values = values;
    }

    @Override
    public int compare(Integer a, Integer b) {
        // The operands are swapped, b before a, which gives descending order. Each list entry must
        // be non-empty.
        double[] x = this.values.get(b);
        double[] y = this.values.get(a);
        return Double.compare(x[0], y[0]);
    }
}
