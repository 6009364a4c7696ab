/*
 * Built only through the varargs factory, which wraps the given array in a fixed-size list backed
 * by it.
 */
package compoundindex;

import attribute.Attribute;

import java.util.Arrays;
import java.util.List;

/**
 * The attributes an index is kept on, together.
 */
public class IndexSpecs<O> {
    private final List<Attribute<O, ?>> _attributes;

    private IndexSpecs(List<Attribute<O, ?>> attributes) {
        _attributes = attributes;
    }

    /**
     * Safe because the array is only wrapped, never written.
     */
    @SafeVarargs
    public static <O> IndexSpecs<O> of(Attribute<O, ?>... attributes) {
        return new IndexSpecs<O>(Arrays.asList(attributes));
    }
}
