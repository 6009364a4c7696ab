/*
 * Keeps the objects in a copy-on-write list, so iteration and selection run over a snapshot while
 * other threads add or remove. A selection tests each object against the criterion in insertion
 * order and wraps the matches in a QueryResult; the sorted variant selects first, then sorts its
 * own copy.
 */
package collection;

import app.query.CachingQueryEngine;
import compoundindex.IndexSpecs;
import ordering.Sort;
import query.Criterion;
import resultset.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe collection that answers queries. Selections scan the objects, so the index
 * specifications and caching engines it is given change no result.
 */
public class AnnotationIndex<O> implements Iterable<O> {
    private final List<O> _objects = new CopyOnWriteArrayList<O>();
    private final List<Object> _indexes = new CopyOnWriteArrayList<Object>();

    public boolean add(O object) {
        return _objects.add(object);
    }

    public void add(IndexSpecs<O> indexSpecs) {
        _indexes.add(indexSpecs);
    }

    public void add(CachingQueryEngine<O> queryEngine) {
        _indexes.add(queryEngine);
    }

    public boolean addAll(Collection<? extends O> objects) {
        return _objects.addAll(objects);
    }

    public boolean remove(O object) {
        // Removes only the first equal object, so an object added twice stays in once.
        return _objects.remove(object);
    }

    @Override
    public Iterator<O> iterator() {
        return _objects.iterator();
    }

    public QueryResult<O> select(Criterion<O> criterion) {
        List<O> result = new ArrayList<O>();
        for (O object : _objects) {
            if (criterion.matches(object)) {
                result.add(object);
            }
        }
        return new QueryResult<O>(result);
    }

    public QueryResult<O> select(Criterion<O> criterion, Sort<O> sort) {
        List<O> result = new ArrayList<O>();
        // Copies the matches into a fresh list before sorting; Collections.sort is stable, so
        // elements the sort finds equal keep their insertion order.
        for (O object : select(criterion)) {
            result.add(object);
        }
        Collections.sort(result, sort);
        return new QueryResult<O>(result);
    }
}
