package attribute;

/**
 * A named value read off an object, that queries select and sort on.
 */
public interface Attribute<O, A> {
    A getValue(O object);

    String getAttributeName();
}
