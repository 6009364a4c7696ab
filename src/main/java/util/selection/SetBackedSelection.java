/*
 * Answers every query by a linear scan of the set passed to init. retrieve returns a lazy result
 * set whose iterator checks each item against the predicate on every pass, so it reflects the
 * set's current contents. supportsQuery accepts any query, and addAll and removeAll leave the set
 * unchanged.
 */
package util.selection;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import index.Index;

import iterator.FilteringIterator;

import option.QueryOption;

import query.Query;

import resultset.ResultSet;

import util.ResultSets;

/**
 * Implements selection over a set of items.
 */
public class SetBackedSelection<O> implements Index<O> {

    /**
     * An empty set until init is called.
     */
    private Set<O> items = Collections.emptySet();

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public boolean supportsQuery(Query<O> predicate) {
        return true;
    }



    @Override
    public ResultSet<O> retrieve(final Query<O> predicate, Map<Class<? extends QueryOption>, QueryOption<O>> additionalPredicates) {
        return new ResultSet<O>() {
            @Override
            public int getSizeEstimate() {
                return items.size();
            }

            @Override
            public int getMergeCost() {
                // The highest possible merge cost, since results can only be produced by scanning
                // every item.
                return Integer.MAX_VALUE;
            }

            @Override
            public int size() {
                // Delegated to ResultSets with this result set, because no count of matches is
                // kept.
                return ResultSets.size(this);
            }

            @Override
            public boolean contains(O object) {
                return ResultSets.contains(this, object);
            }

            @Override
            public Iterator<O> iterator() {
                return new FilteringIterator<O>(items.iterator()) {
                    @Override
                    public boolean isValid(O item) {
                        return predicate.matches(item);
                    }
                };
            }
        };
    }

    @Override
    public void init(Set<O> items) {
        // Keeps the caller's set itself, so later changes to that set show up in queries, and
        // clear empties that same set.
        this.items = items;
    }

    @Override
    public void removeAll(Collection<O> items) {
        //ignoring
    }

    @Override
    public void addAll(Collection<O> items) {
        //ignoring
    }
}
