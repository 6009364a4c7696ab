/*
 * Keeps a thread-safe map from each extracted key to a bucket of objects; the supplied factories
 * create the map and the buckets. Adding and removing lock only the single bucket they touch, so
 * threads working on different keys do not block each other. A bucket that becomes empty is
 * removed from the map.
 */
package app.index;

import app.buckets.Bucket;
import app.extraction.Extractor;
import app.types.IndexedType;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public abstract class ConcurrentIndex<A,O,MapType extends ConcurrentMap<A, Bucket<O>>>
    extends
    AbstractIndex<A,O>
{
    protected final Factory<MapType> mapFactory;
    protected final Factory<Bucket<O>> setFactory;
    protected final MapType store;

    protected ConcurrentIndex(
        Factory<MapType> mapFactory,
        Factory<Bucket<O>> setFactory,
        Extractor<O,A> extractor,
        Set<Class<? extends IndexedType>> supportedTypes) {
        super(extractor, supportedTypes);
        this.mapFactory = mapFactory;
        this.setFactory = setFactory;
        this.store = mapFactory.create();
    }

    @Override
    public void clear() {
        store.clear();
    }

    /**
     * Hook for subclasses; every key passes through it before lookup, on both add and remove, so
     * equal keys must normalise to the same value.
     */
    protected A normalizeKey(A key) {
        return key;
    }

    @Override
    public void removeAll(Collection<O> objs) {
        MapType store = this.store;

        for (O obj : objs) {
            for (A key : getExtractor().getValues(obj)) {
                key = normalizeKey(key);

                Bucket<O> existingBucket = store.get(key);
                if (existingBucket == null) {
                    continue;
                }
                synchronized (existingBucket) {
                    existingBucket.remove(obj);

                    if (existingBucket.isEmpty()) {
                        // The two-argument remove drops the entry only if the key still maps to
                        // this bucket.
                        store.remove(key, existingBucket);
                    }
                }
            }
        }
    }

    @Override
    public void addAll(Collection<O> objs) {
        MapType store = this.store;

        for (O obj : objs) {
            for (A key : getExtractor().getValues(obj)) {
                key = normalizeKey(key);

                // Retries because a remover may empty and unmap the bucket between the lookup and
                // taking its lock.
                while (true) {
                    Bucket<O> existingBucket = store.get(key);

                    if (existingBucket == null) {
                        existingBucket = setFactory.create();
                        Bucket<O> previousBucket = store.putIfAbsent(key, existingBucket);
                        if (previousBucket != null) {
                            existingBucket = previousBucket;
                        }
                    }

                    synchronized (existingBucket) {
                        // Adds only if this bucket is still the one in the map; otherwise the
                        // object would land in a bucket that is no longer reachable, and the loop
                        // tries again.
                        if (store.get(key) == existingBucket) {
                            existingBucket.add(obj);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addAll(Set<O> objs) {
        addAll((Collection<O>) objs);
    }

}
