package ordering;

import java.util.Arrays;
import java.util.List;

/**
 * Sorts by its first sort, then by the next ones for equal objects.
 */
public class Ordering<O> implements Sort<O> {
    private final List<Sort<O>> _sorts;

    public Ordering(List<Sort<O>> sorts) {
        _sorts = sorts;
    }

    @SafeVarargs
    public static <O> Ordering<O> of(Sort<O>... sorts) {
        return new Ordering<O>(Arrays.asList(sorts));
    }

    @Override
    public int compare(O first, O second) {
        for (Sort<O> sort : _sorts) {
            int result = sort.compare(first, second);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
