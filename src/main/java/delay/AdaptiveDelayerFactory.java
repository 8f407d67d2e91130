/*
 * Builds AdaptiveDelayer objects through the Dagger factory interface. get calls createInstance,
 * which takes one executor and one runtime entity from the providers and passes them to the static
 * newInstance. Each call yields a new delayer, and each delayer's constructor schedules its own
 * periodic task, so every call adds another recurring job to the executor.
 */
package delay;

import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class AdaptiveDelayerFactory implements Factory<AdaptiveDelayer> {

    private final Provider<ScheduledExecutorService> executorProvider;
    private final Provider<RuntimeEntity> entityProvider;

    public AdaptiveDelayerFactory(final Provider<ScheduledExecutorService> executorProvider, final Provider<RuntimeEntity> entityProvider) {
        this.executorProvider = executorProvider;
        this.entityProvider = entityProvider;
    }

    public AdaptiveDelayer createInstance() {
        return newInstance(executorProvider.get(), entityProvider.get());
    }

    public static AdaptiveDelayerFactory create(final Provider<ScheduledExecutorService> executorProvider, final Provider<RuntimeEntity> entityProvider) {
        return new AdaptiveDelayerFactory(executorProvider, entityProvider);
    }

    /**
     * Skips the providers, so the caller supplies both dependencies already resolved.
     */
    public static AdaptiveDelayer newInstance(final ScheduledExecutorService executorService, final RuntimeEntity entity) {
        return new AdaptiveDelayer(executorService, entity);
    }

    @Override
    public AdaptiveDelayer get() {
        return createInstance();
    }
}
