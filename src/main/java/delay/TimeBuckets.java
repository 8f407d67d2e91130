/*
 * Groups items into buckets keyed by a long time value, so that one call can later remove every
 * item whose key lies strictly below a given time. A sorted concurrent map holds one bucket per
 * key, and add and drainBefore may run on different threads at the same time. A drained bucket
 * stays closed. An add that lands on a closed bucket retries until it reaches an open one, so an
 * item is not left in a bucket that has already been emptied. Items are held in sets, so equal
 * items collapse into one in the drained result.
 */
package delay;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimeBuckets<T> {

    /**
     * Sorted by key so that headMap can pick out all earlier buckets. Each key maps to at most one
     * open bucket at a time.
     */
    @NotNull
    private final ConcurrentSkipListMap<Long, Bucket<T>> buckets = new ConcurrentSkipListMap<>();

    public void add(@NotNull final T item, final long time) {
        boolean notAdded = true;
        while (notAdded) {
            Bucket<T> bucket = buckets.get(time);
            if (bucket == null) {
                bucket = new Bucket<>();
                // putIfAbsent settles a race between two threads that create a bucket for the same
                // key: the losing thread adopts the winner's bucket.
                final Bucket<T> found = buckets.putIfAbsent(time, bucket);
                if (found != null) {
                    bucket = found;
                }
            }
            // a drained bucket rejects the item, so retry with a fresh bucket
            notAdded = !bucket.add(item);
        }
    }

    @NotNull
    public Set<T> drainBefore(final long time) {
        // The keys are copied first so that the removals below do not run while iterating the live
        // head view. A bucket created for an earlier key after this copy is left for the next
        // call.
        final ImmutableList<Long> times = ImmutableList.copyOf(buckets
                .headMap(time)
                .keySet());

        final ImmutableSet.Builder<T> builder = new ImmutableSet.Builder<>();
        for (final long bucketTime : times) {
            // The bucket is removed before it is drained, so a later add on this key finds no
            // bucket and creates a new one instead of retrying on the drained one. A null here
            // means another drainer already took the bucket.
            final Bucket<T> bucket = buckets.remove(bucketTime);
            if (bucket != null) {
                final Set<T> items = bucket.drain();
                if (items != null) {
                    builder.addAll(items);
                }
            }
        }
        return builder.build();
    }

    private static class Bucket<T> {

        @NotNull
        private final ReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Set to null by drain to mark the bucket closed. The backing set is concurrent because
         * many adders share the read lock.
         */
        @Nullable
        private Set<T> items = Collections.newSetFromMap(new ConcurrentHashMap<>());

        public boolean add(@NotNull final T item) {
            // Adders share the read lock and so can run together, while drain's exclusive write
            // lock waits for them to finish. This keeps any item from being added to a set that
            // has already been handed out.
            final Lock readLock = lock.readLock();
            try {
                readLock.lock();
                if (items == null) {
                    return false;
                } else {
                    items.add(item);
                    return true;
                }
            } finally {
                readLock.unlock();
            }
        }

        @Nullable
        public Set<T> drain() {
            final Lock writeLock = lock.writeLock();
            try {
                writeLock.lock();
                final Set<T> items = this.items;
                this.items = null;
                return items;
            } finally {
                writeLock.unlock();
            }
        }
    }

}
