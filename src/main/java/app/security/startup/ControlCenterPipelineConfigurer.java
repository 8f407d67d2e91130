package app.security.startup;

import pipeline.ControlCenterPipeline;
import pipeline.PipelineRegistry;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the configured HiveMQ Control Center pipeline.
 */
public class ControlCenterPipelineConfigurer {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(ControlCenterPipelineConfigurer.class);

    @NotNull
    private final PipelineRegistry pipelineRegistry;
    @NotNull
    private final ControlCenterService controlCenterService;

    /**
     * Package-private constructor. Instances come from ControlCenterPipelineConfigurerFactory.
     */
    @Inject
    ControlCenterPipelineConfigurer(
            @NotNull final PipelineRegistry pipelineRegistry,
            @NotNull final ControlCenterService controlCenterService) {
        this.pipelineRegistry = pipelineRegistry;
        this.controlCenterService = controlCenterService;
    }

    /**
     * Resolves the HiveMQ home folder in a way that is compatible with older HiveMQ versions that do not expose the
     * dedicated home-folder accessor.
     *
     * @param input the extension start input.
     * @return the HiveMQ home folder.
     */
    @NotNull
    public static File resolveHomeFolder(@NotNull final ExtensionStartInput input) {
        // On brokers without getHomeFolder, the call fails at run time with NoSuchMethodError
        // rather than an exception. The fallback uses the hivemq.home system property, then the
        // absolute path of the extension's own home folder.
        try {
            return input.getServerInformation().getHomeFolder();
        } catch (final NoSuchMethodError e) {
            return new File(System.getProperty(
                    "hivemq.home",
                    input.getExtensionInformation().getExtensionHomeFolder().getAbsolutePath()));
        }
    }

    /**
     * Applies the configured Control Center pipeline as the Control Center authenticator.
     *
     * @param hiveMqVersion the version of the running HiveMQ broker.
     */
    public void configureAuthenticator(@NotNull final HiveMqVersion hiveMqVersion) {
        // When no Control Center pipeline is configured, nothing is set and nothing is logged.
        final ControlCenterPipeline controlCenterPipeline = pipelineRegistry.getControlCenterPipeline();
        if (controlCenterPipeline == null) {
            return;
        }
        // Setting an authenticator needs at least 4.2.0. Older versions, and UNKNOWN (0.0.0), only
        // log an error and leave the authenticator untouched.
        if (hiveMqVersion.isAtLeast(HiveMqVersion.HIVEMQ_4_2_0)) {
            LOG.debug("Set Control Center authenticator from Pipeline {}.", controlCenterPipeline.getName());
            controlCenterService.setAuthenticator(controlCenterPipeline.createAuthenticator());
        } else {
            LOG.error(
                    "Could not set configured Control Center pipeline. "
                            + "At least HiveMQ version {} is required (Running version {}).",
                    HiveMqVersion.HIVEMQ_4_2_0,
                    hiveMqVersion);
        }
    }
}
