package host;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's stand-in for the native memory of Fresco's image pipeline (libimagepipeline, which the
 * JVM cannot load): each chunk is a Java byte array. A chunk's address is its number shifted into the
 * high half, so an address plus an offset inside the chunk still finds it.
 */
@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class FrescoMemory {

    private static final Map<Long, byte[]> CHUNKS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST = new AtomicLong();

    private static byte[] chunk(long address) {
        return CHUNKS.get(address & ~0xffffffffL);
    }

    private static int at(long address) {
        return (int) (address & 0xffffffffL);
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        long address = LAST.incrementAndGet() << 32;
        CHUNKS.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static void nativeFree(long address) {
        CHUNKS.remove(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        System.arraycopy(chunk(address), at(address), array, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        System.arraycopy(array, offset, chunk(address), at(address), count);
    }

    @Implementation
    protected static void nativeMemcpy(long dest, long src, int count) {
        System.arraycopy(chunk(src), at(src), chunk(dest), at(dest), count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        return chunk(address)[at(address)];
    }
}
