/*
 * Builds ControlCenterPipelineConfigurer objects for Dagger: create, and get through it, asks both
 * providers for their current value and passes the two values to newInstance, which calls the
 * constructor.
 */
package app.security.startup;

import pipeline.PipelineRegistry;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that creates {@link ControlCenterPipelineConfigurer} instances from the injected providers.
 */
public final class ControlCenterPipelineConfigurerFactory implements Factory {

    /**
     * Both providers are given to the constructor. Each call of create builds a new configurer.
     */
    private final Provider<PipelineRegistry> pipelineRegistryProvider;
    private final Provider<ControlCenterService> controlCenterServiceProvider;

    /**
     * Keeps the providers without calling them; they are asked for a value only when create runs.
     */
    public ControlCenterPipelineConfigurerFactory(
            Provider<PipelineRegistry> pipelineRegistryProvider,
            Provider<ControlCenterService> controlCenterServiceProvider) {
        this.pipelineRegistryProvider = pipelineRegistryProvider;
        this.controlCenterServiceProvider = controlCenterServiceProvider;
    }

    public ControlCenterPipelineConfigurer create() {
        return newInstance(pipelineRegistryProvider.get(), controlCenterServiceProvider.get());
    }

    /**
     * Can reach the package-private constructor because it is in the same package, so callers that
     * already hold both dependencies can skip the providers.
     */
    public static ControlCenterPipelineConfigurer newInstance(
            PipelineRegistry pipelineRegistry,
            ControlCenterService controlCenterService) {
        return new ControlCenterPipelineConfigurer(pipelineRegistry, controlCenterService);
    }

    /**
     * Returns Object because Factory is implemented as a raw type; the value is always a new
     * ControlCenterPipelineConfigurer from create.
     */
    @Override
    public Object get() {
        return create();
    }
}
