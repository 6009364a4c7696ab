/*
 * Immutable pair of a comparator and a sort direction, fixed at construction and only read back
 * through the two getters; a caller combining criteria applies the direction itself.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import java.util.Comparator;

/**
 * A comparator with its sort direction, one criterion of {@link ComparatorUtil#getComparator}.
 */
public class ComparatorCriteria<T>
{
    private final Comparator<T> _comparator;
    private final boolean _ascending;

    public ComparatorCriteria(Comparator<T> comparator, boolean ascending)
    {
        _comparator = comparator;
        _ascending = ascending;
    }

    public Comparator<T> getComparator()
    {
        return _comparator;
    }

    public boolean isAscending()
    {
        return _ascending;
    }
}
