package host;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper until an answer arrives (a value that is neither null nor false), as the
 * app's answers come back on it; fails after 20 s.
 */
public final class Await {

    private Await() {
    }

    public static <T> T await(AtomicReference<T> result) throws Exception {
        return await(result::get);
    }

    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("no answer in time");
        return null;
    }
}
