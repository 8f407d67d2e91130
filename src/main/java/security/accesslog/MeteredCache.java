/*
 * Wraps a Guava cache and marks a meter each time a lookup finds a value.
 */
package security.accesslog;

import com.codahale.metrics.Meter;
import com.google.common.cache.Cache;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Basic metered cache.
 */
public class MeteredCache<K, V> {

    @NotNull
    private final Cache<K, V> cache;
    @NotNull
    private final Meter hitMeter;

    public MeteredCache(@NotNull final Cache<K, V> cache, @NotNull final Meter hitMeter) {
        this.cache = cache;
        this.hitMeter = hitMeter;
    }

    /**
     * Returns null on a miss. Only hits are metered; misses and put leave the meter unchanged.
     */
    @Nullable
    public V get(@NotNull final K key) {
        final V value = cache.getIfPresent(key);
        if (value != null) {
            hitMeter.mark();
        }
        return value;
    }

    public void put(@NotNull final K key, @NotNull final V value) {
        cache.put(key, value);
    }

}
