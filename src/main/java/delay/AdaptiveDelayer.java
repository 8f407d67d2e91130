package delay;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.math3.stat.descriptive.SynchronizedDescriptiveStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Delayer} where the delays are calculated based on past latencies
 * recorded via {@link Delayer#recordLatency(long)}.
 */
public class AdaptiveDelayer implements Delayer {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AdaptiveDelayer.class);

    /**
     * Deadlines are rounded down to multiples of 256 ms, so many delayed calls share one bucket
     * here.
     */
    @NotNull
    private final TimeBuckets<Runnable> pending = new TimeBuckets<>();

    @NotNull
    private final SynchronizedDescriptiveStatistics latencies;

    @Inject
    public AdaptiveDelayer(final @NotNull ScheduledExecutorService executorService, final @NotNull RuntimeEntity entity) {
        // Due tasks are polled every 500 ms, so a queued consumer can run up to one tick after its
        // bucket time.
        executorService.scheduleAtFixedRate(this::runDueTasks, 500, 500, TimeUnit.MILLISECONDS);
        // Only the most recent window of latencies counts towards the mean; older values drop out.
        latencies = new SynchronizedDescriptiveStatistics(entity.getSlowDenyWindowSize());
        // Seeds the window so the mean is defined before any real latency has been recorded.
        latencies.addValue(entity.getSlowDenyInitialDuration().toMillis());
    }

    @Override
    public void recordLatency(final long latency) {
        latencies.addValue(latency);
    }

    /**
     * Delays the execution of `consumer` on `item` so that the total duration of handling, including the
     * `latency` that already passed, reaches the mean of the recorded latencies.
     *
     * @param item the item to apply to the {@code consumer}
     * @param consumer the method to delay until it is allowed to run
     * @param latency the latency that already has materialized
     */
    @Override
    public <T> void delay(@NotNull final T item, @NotNull final Consumer<T> consumer, final long latency) {
        final long meanLatency = (long) latencies.getMean();
        // A latency equal to the mean still goes through the queue, with a deadline of now.
        if (latency > meanLatency) { //already slower than the mean, run immediately
            consumer.accept(item);
        } else {
            // Example: mean 300 and latency 100 give a deadline 200 ms from now.
            final long deadline = System.currentTimeMillis() + meanLatency - latency;
            // Example: 1000 becomes 768, so a task may become due up to 255 ms before its exact
            // deadline.
            final long rounded = (deadline >> 8) << 8; //rounded down to a multiple of 256 milliseconds
            pending.add(() -> consumer.accept(item), rounded);
        }
    }

    /**
     * Execute all queued operations whose deadline has passed.
     */
    private void runDueTasks() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Only buckets keyed strictly before now are drained; their tasks run on the scheduler
        // thread. A task that throws must not stop the others, nor cancel the periodic run.
        pending.drainBefore(currentTimeMillis).forEach(task -> {
            try {
                task.run();
            } catch (final RuntimeException e) {
                LOG.error("A delayed task failed.", e);
            }
        });
    }
}
