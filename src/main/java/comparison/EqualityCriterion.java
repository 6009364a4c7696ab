/*
 * Holds an attribute and a value, and tests each object by reading that attribute from it and
 * comparing.
 */
package comparison;

import attribute.Attribute;
import query.Criterion;

/**
 * Matches the objects whose attribute equals the value.
 */
public class EqualityCriterion<O, A> implements Criterion<O> {
    private final Attribute<O, A> _attribute;
    private final A _value;

    public EqualityCriterion(Attribute<O, A> attribute, A value) {
        _attribute = attribute;
        _value = value;
    }

    @Override
    public boolean matches(O object) {
        A value = _attribute.getValue(object);
        // A null attribute value matches only a null value; otherwise the read value's equals
        // decides.
        return value == null ? _value == null : value.equals(_value);
    }
}
