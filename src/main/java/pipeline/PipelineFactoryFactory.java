/*
 * Creates PipelineFactory objects through the Dagger factory interface. get resolves the executor,
 * access log manager, runtime entity and deny-all pipeline from their providers at that moment. It
 * forwards the delayer provider itself, unresolved, so the resulting factory can draw a delayer
 * later for each pipeline it builds. Every get call produces a new PipelineFactory.
 */
package pipeline;

import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import delay.Delayer;
import security.accesslog.AccessLogManager;

public final class PipelineFactoryFactory implements Factory<PipelineFactory> {

    private final Provider<ExecutorService> executorProvider;
    private final Provider<AccessLogManager> auditorProvider;
    private final Provider<RuntimeEntity> runtimeEntityProvider;
    private final Provider<DenyAllPipeline> denyAllPipelineProvider;
    /**
     * Kept as a provider and passed on unchanged. PipelineFactory calls get on it once per
     * pipeline it creates.
     */
    private final Provider<Delayer> delayerProvider;

    public PipelineFactoryFactory(final Provider<ExecutorService> executorProvider,
                                  final Provider<AccessLogManager> auditorProvider,
                                  final Provider<RuntimeEntity> runtimeEntityProvider,
                                  final Provider<DenyAllPipeline> denyAllPipelineProvider, final Provider<Delayer> delayerProvider) {
        this.executorProvider = executorProvider;
        this.auditorProvider = auditorProvider;
        this.runtimeEntityProvider = runtimeEntityProvider;
        this.denyAllPipelineProvider = denyAllPipelineProvider;
        this.delayerProvider = delayerProvider;
    }

    public PipelineFactory createInstance() {
        // Four providers are resolved here and the fifth is passed along as it is, matching the
        // constructor, which takes a provider of Delayer as its last argument.
        return newInstance(executorProvider.get(), auditorProvider.get(), runtimeEntityProvider.get(), denyAllPipelineProvider.get(), delayerProvider);
    }

    public static PipelineFactoryFactory create(final Provider<ExecutorService> executorProvider,
                                                final Provider<AccessLogManager> auditorProvider,
                                                final Provider<RuntimeEntity> runtimeEntityProvider,
                                                final Provider<DenyAllPipeline> denyAllPipelineProvider, final Provider<Delayer> delayerProvider) {
        return new PipelineFactoryFactory(executorProvider, auditorProvider, runtimeEntityProvider, denyAllPipelineProvider, delayerProvider);
    }

    /**
     * Takes the delayer as a provider, unlike the other parameters, so direct callers must also
     * supply a provider rather than a delayer.
     */
    public static PipelineFactory newInstance(final ExecutorService executor,
                                                final AccessLogManager auditor,
                                                final RuntimeEntity runtimeEntity,
                                                final DenyAllPipeline denyAllPipeline,
                                                final Provider<Delayer> delayerProvider) {
        return new PipelineFactory(executor, auditor, runtimeEntity, denyAllPipeline, delayerProvider);
    }

    @Override
    public PipelineFactory get() {
        return createInstance();
    }
}
