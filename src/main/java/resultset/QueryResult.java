/*
 * Read-only view over the objects a query selected, kept in the order the list was given.
 */
package resultset;

import java.util.Iterator;
import java.util.List;

/**
 * The objects a query selected, in their order.
 */
public class QueryResult<O> implements Iterable<O> {
    private final List<O> _objects;

    public QueryResult(List<O> objects) {
        _objects = objects;
    }

    public int size() {
        return _objects.size();
    }

    public O first() {
        // Gives null instead of throwing when nothing was selected.
        return _objects.isEmpty() ? null : _objects.get(0);
    }

    @Override
    public Iterator<O> iterator() {
        return _objects.iterator();
    }
}
