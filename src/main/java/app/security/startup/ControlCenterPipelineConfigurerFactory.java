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
    private final Provider<PipelineRegistry> pipelineProvider;
    private final Provider<ControlCenterService> controlCenterService;

    public ControlCenterPipelineConfigurerFactory(
            Provider<PipelineRegistry> pipelineProvider,
            Provider<ControlCenterService> controlCenterService) {
        this.pipelineProvider = pipelineProvider;
        this.controlCenterService = controlCenterService;
    }

    public ControlCenterPipelineConfigurer create() {
        return newInstance(pipelineProvider.get(), controlCenterService.get());
    }

    /**
     * Builds without providers. It sits in the same package to reach the package-private
     * constructor.
     */
    public static ControlCenterPipelineConfigurer newInstance(
            PipelineRegistry pipelineProvider,
            ControlCenterService controlCenterService) {
        return new ControlCenterPipelineConfigurer(pipelineProvider, controlCenterService);
    }

    @Override
    public Object get() {
        return create();
    }
}
