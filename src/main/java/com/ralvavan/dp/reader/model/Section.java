/*
 * Keeps an ordered list of page index numbers that callers add to, read from and remove from,
 * either by position or by value. Duplicates are allowed.
 */
package com.ralvavan.dp.reader.model;

import java.util.LinkedList;
import java.util.List;

public class Section
{

    List<Integer> _pageIndexesList = new LinkedList<Integer>();

    public void addPageIndex(int position, Integer pageIndex)
    {
        _pageIndexesList.add(position, pageIndex);
    }

    public void addPageIndex(Integer pageIndex)
    {
        _pageIndexesList.add(pageIndex);
    }

    public void addPageIndexes(List<Integer> pageIndexes)
    {
        _pageIndexesList.addAll(pageIndexes);
    }

    public Integer getPageIndexAtPosition(int position)
    {
        // A position outside the list throws IndexOutOfBoundsException, and on a LinkedList the
        // lookup walks the list.
        return _pageIndexesList.get(position);
    }

    public List<Integer> getPageIndexesList()
    {
        return _pageIndexesList;
    }

    public void removePageIndex(Integer pageIndex)
    {
        // Passing an Integer selects List.remove(Object), which drops the first equal value.
        // removePageIndexAtPosition's int selects removal by position instead.
        _pageIndexesList.remove(pageIndex);
    }

    public void removePageIndexAtPosition(int position)
    {
        _pageIndexesList.remove(position);
    }

    public void removePageIndexes(List<Integer> pageIndexes)
    {
        _pageIndexesList.removeAll(pageIndexes);
    }
}
