package app.security.startup;

import app.auth.AuthManagerRegistry;
import authorization.AuthorizationManagerRegistry;
import pipeline.PipelineRegistry;
import security.accesslog.AccessLogManager;
import security.realm.RealmManager;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import javax.inject.Inject;

/**
 * Internal bootstrap that wires together all subsystems of the security extension during extension start.
 */
public class SecurityExtensionBootstrap {

    @NotNull
    private final PipelineRegistry pipelineProvider;
    @NotNull
    private final AuthManagerRegistry authenticationModule;
    @NotNull
    private final AuthorizationManagerRegistry authorizationModule;
    @NotNull
    private final RealmManager controlCenterModule;
    @NotNull
    private final AccessLogManager auxiliaryModule;
    @NotNull
    private final SecurityExtensionConfiguration extensionConfiguration;

    /**
     * Package-private constructor. Instances are built through SecurityBootstrapFactory.
     */
    @Inject
    SecurityExtensionBootstrap(
            @NotNull final PipelineRegistry pipelineProvider,
            @NotNull final AuthManagerRegistry authenticationModule,
            @NotNull final AuthorizationManagerRegistry authorizationModule,
            @NotNull final RealmManager controlCenterModule,
            @NotNull final AccessLogManager auxiliaryModule,
            @NotNull final SecurityExtensionConfiguration extensionConfiguration) {
        this.pipelineProvider = pipelineProvider;
        this.authenticationModule = authenticationModule;
        this.authorizationModule = authorizationModule;
        this.controlCenterModule = controlCenterModule;
        this.auxiliaryModule = auxiliaryModule;
        this.extensionConfiguration = extensionConfiguration;
    }

    /**
     * Starts all subsystems of the extension.
     */
    public void start() {
        // Realms are started first. The other four subsystems then read the same configuration in
        // this fixed order, so new steps should keep it.
        controlCenterModule.startRealms();
        authenticationModule.configure(extensionConfiguration);
        authorizationModule.initialize(extensionConfiguration);
        pipelineProvider.configure(extensionConfiguration);
        auxiliaryModule.applyConfiguration(extensionConfiguration);
    }

    /**
     * Stops all subsystems of the extension.
     */
    public void stop() {
        // Only the realms are stopped here. The registries configured in start are not torn down.
        controlCenterModule.stopRealms();
    }

}
