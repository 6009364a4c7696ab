/*
 * Base for indexes that hold an extractor, which maps each object to its keys, and a fixed set of
 * object classes the index accepts.
 */
package app.index;

import app.extraction.Extractor;
import app.indexing.Index;
import app.types.IndexedType;

import java.util.Collections;
import java.util.Set;

public abstract class AbstractIndex<A,O> implements Index<A,O> {
    protected final Extractor<O,A> extractor;
    private final Set<Class<? extends IndexedType>> supportedTypes;

    protected AbstractIndex(Extractor<O,A> extractor, Set<Class<? extends IndexedType>> supportedTypes) {
        this.extractor = extractor;
        this.supportedTypes = Collections.unmodifiableSet(supportedTypes);
    }

    @Override
    public Extractor<O,A> getExtractor() {
        return extractor;
    }

    @Override
    public boolean supports(IndexedType<O> obj) {
        // Matches the exact runtime class only; a subclass of a listed type is not supported.
        return supportedTypes.contains(obj.getClass());
    }
}
