/*
 * Builds comparators for sorting: one wrapper that reverses a comparator and two chaining variants
 * that try each comparator or criterion in turn until one finds a difference, plus a shared text
 * collator set to primary strength.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import java.text.Collator;
import java.util.Comparator;

public class ComparatorUtil {

    /**
     * Shared by every caller and configured once in the static block; primary strength makes it
     * ignore differences such as letter case and accents in typical locales.
     */
    public static final Collator collator = Collator.getInstance();

    static {
        collator.setStrength(Collator.PRIMARY);
    }

    public static <T> Comparator<T> descendingOrder(final Comparator<T> comparator) {
        return new Comparator<T>() {
            @Override
            public int compare(T lhsObj, T rhsObj) {
                return comparator.compare(lhsObj, rhsObj) * -1;
            }
        };
    }

    public static <T> Comparator<T> getComparator(final ComparatorCriteria<T>... comparatorCriterias) {
        return new Comparator<T>() {
            public int compare(T lhsObj, T rhsObj) {
                // Criteria are tried in argument order and the first nonzero result wins; with no
                // criteria, every pair compares equal.
                for (ComparatorCriteria<T> aComparator : comparatorCriterias) {
                    boolean isAscending = aComparator.isAscending();
                    Comparator<T> comp = aComparator.getComparator();
                    int result;

                    // A descending criterion swaps the arguments instead of negating the result.
                    result = isAscending ? comp.compare(lhsObj, rhsObj) : comp.compare(rhsObj, lhsObj);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    public static <T> Comparator<T> getComparator(final Comparator<T>... comparatorCriterias) {
        return new Comparator<T>() {
            public int compare(T lhsObj, T rhsObj) {
                for (Comparator<T> aComparator : comparatorCriterias) {
                    int result = aComparator.compare(lhsObj, rhsObj);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }
}
