package query;

/**
 * A condition an object matches or not.
 */
public interface Criterion<O> {
    boolean matches(O object);
}
