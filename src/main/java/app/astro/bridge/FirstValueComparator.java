/*
 * Sorts double arrays by their first element, largest first; arrays must be non-empty.
 */
package app.astro.bridge;

import java.util.Comparator;

public final class FirstValueComparator implements Comparator<double[]> {
    @Override
    public int compare(double[] a, double[] b) {
        return Double.compare(b[0], a[0]);
    }
}
