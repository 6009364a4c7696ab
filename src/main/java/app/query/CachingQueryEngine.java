package app.query;

import attribute.Attribute;

/**
 * Marks an attribute whose lookups an index may cache.
 */
public class CachingQueryEngine<O> {
    private final Attribute<O, ?> _attribute;

    private CachingQueryEngine(Attribute<O, ?> attribute) {
        _attribute = attribute;
    }

    public static <O> CachingQueryEngine<O> createDefault(Attribute<O, ?> attribute) {
        return new CachingQueryEngine<O>(attribute);
    }
}
