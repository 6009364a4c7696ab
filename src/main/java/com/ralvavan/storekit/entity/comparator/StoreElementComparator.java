/*
 * Orders store elements by ascending getOrder value, for use in sorting.
 */
package com.ralvavan.storekit.entity.comparator;

import com.ralvavan.storekit.entity.StoreElement;

import java.util.Comparator;

/**
 * Comparator of store element
 */
public class StoreElementComparator implements Comparator<StoreElement>
{
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(StoreElement lhs, StoreElement rhs)
    {
        // A negative result puts lhs first, so an element with order 1 sorts before one with order
        // 3.
        return lhs.getOrder() - rhs.getOrder();
    }
}
