/*
 * Supplies new instances of one type, such as maps and buckets.
 */
package app.index;

public interface Factory<T> {
    T create();
}
