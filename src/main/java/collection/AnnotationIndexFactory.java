/*
 * Returns a new, empty AnnotationIndex on each call.
 */
package collection;

public class AnnotationIndexFactory {
    public static <O> AnnotationIndex<O> create() {
        return new AnnotationIndex<O>();
    }
}
