package ordering;

import java.util.Comparator;

/**
 * An order of a selection.
 */
public interface Sort<O> extends Comparator<O> {
}
