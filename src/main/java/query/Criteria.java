/*
 * Static factories that build query criteria and sorts from Attribute getters. Criteria read one
 * attribute of an object and can be combined with and/or or inverted through filter. Sorts compare
 * attribute values and can be chained with sortBy into an Ordering, which moves to the next sort
 * only when the one before reports a tie.
 */
package query;

import attribute.Attribute;
import comparison.EqualityCriterion;
import logical.TypeFilter;
import ordering.Ordering;
import ordering.Sort;

/**
 * Builds the criteria and orders of queries.
 */
public class Criteria {

    /**
     * Wraps an attribute and a value in an EqualityCriterion, whose matching rule lives in that
     * class.
     */
    public static <O, A> EqualityCriterion<O, A> equal(Attribute<O, A> attribute, A value) {
        return new EqualityCriterion<O, A>(attribute, value);
    }

    /**
     * Matches the objects whose string attribute matches the regular expression.
     */
    public static <O> Criterion<O> matches(final Attribute<O, String> attribute, final String regex) {
        return new Criterion<O>() {
            @Override
            public boolean matches(O object) {
                String value = attribute.getValue(object);
                // String.matches must match the whole value, so "Wir.*" matches "Wiring" but "ir"
                // does not; a null value never matches.
                return value != null && value.matches(regex);
            }
        };
    }

    public static <O, A> Criterion<O> notNull(final Attribute<O, A> attribute) {
        return new Criterion<O>() {
            @Override
            public boolean matches(O object) {
                return attribute.getValue(object) != null;
            }
        };
    }

    public static <O> Criterion<O> and(final Criterion<O> first, final Criterion<O> second) {
        return new Criterion<O>() {
            @Override
            public boolean matches(O object) {
                // Short-circuit: second is not asked when first fails, and in or below it is not
                // asked when first already matches.
                return first.matches(object) && second.matches(object);
            }
        };
    }

    public static <O> Criterion<O> or(final Criterion<O> first, final Criterion<O> second) {
        return new Criterion<O>() {
            @Override
            public boolean matches(O object) {
                return first.matches(object) || second.matches(object);
            }
        };
    }

    /**
     * The returned TypeFilter lets through exactly the objects the given criterion rejects.
     */
    public static <O, A> TypeFilter<O, A> filter(Criterion<O> criterion) {
        return new TypeFilter<O, A>(criterion);
    }

    public static <O, A extends Comparable<A>> Sort<O> ascending(final Attribute<O, A> attribute) {
        return new Sort<O>() {
            @Override
            public int compare(O first, O second) {
                // Both attribute values must be non-null, since compareTo is called on the first
                // one and given the second.
                return attribute.getValue(first).compareTo(attribute.getValue(second));
            }
        };
    }

    public static <O, A extends Comparable<A>> Sort<O> descending(final Attribute<O, A> attribute) {
        return new Sort<O>() {
            @Override
            public int compare(O first, O second) {
                // Operands are swapped relative to ascending, which reverses the order without
                // negating, so a compareTo result of Integer.MIN_VALUE cannot overflow.
                return attribute.getValue(second).compareTo(attribute.getValue(first));
            }
        };
    }

    @SafeVarargs
    public static <O> Ordering<O> sortBy(Sort<O>... sorts) {
        return Ordering.of(sorts);
    }

    /**
     * Returns the sort unchanged, so a single sort can be written in the same style as sortBy.
     */
    public static <O> Sort<O> orderBy(Sort<O> sort) {
        return sort;
    }
}
