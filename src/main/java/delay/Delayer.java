package delay;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.function.Consumer;

/**
 * Both methods may be called concurrently from several threads, so implementations must keep their
 * own state consistent.
 */
@ThreadSafe
public interface Delayer {

    /**
     * Records the latency of a finished processing.
     *
     * @param latency the latency that already has materialized
     */
    @ThreadSafe
    void recordLatency(long latency);

    /**
     * Delays the execution of {@code consumer} on {@code item}.
     *
     * @param item     the item to apply to the {@code consumer}
     * @param consumer the method to delay until it is allowed to run
     * @param latency  the latency that already has materialized
     */
    @ThreadSafe
    <T> void delay(@NotNull T item, @NotNull Consumer<T> consumer, long latency);
}
