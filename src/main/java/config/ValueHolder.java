package config;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Holder of a single value.
 *
 * @param <V> type of the wrapped value 
 */
public interface ValueHolder<V> {

    /**
     * @return the held value
     */
    @NotNull V getValue();
}
