package logical;

import query.Criterion;

/**
 * A criterion used as a filter over a whole selection: it lets through what its criterion does not
 * match (getNotes filters the bookmarks out this way).
 */
public class TypeFilter<O, A> implements Criterion<O> {
    private final Criterion<O> _criterion;

    public TypeFilter(Criterion<O> criterion) {
        _criterion = criterion;
    }

    @Override
    public boolean matches(O object) {
        return !_criterion.matches(object);
    }
}
