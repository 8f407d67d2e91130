/*
 * Starts and stops the extension's subsystems from one place. start first starts the realms, then
 * passes the same configuration object to the authentication registry, the authorization registry,
 * the pipeline registry and the access log manager in that fixed order. stop only stops the
 * realms. All six dependencies are injected once and kept in final fields.
 */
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
    private final PipelineRegistry pipelineRegistry;
    @NotNull
    private final AuthManagerRegistry authManagerRegistry;
    @NotNull
    private final AuthorizationManagerRegistry authorizationManagerRegistry;
    @NotNull
    private final RealmManager realmManager;
    @NotNull
    private final AccessLogManager accessLogManager;
    @NotNull
    private final SecurityExtensionConfiguration extensionConfiguration;

    @Inject
    SecurityExtensionBootstrap(
            @NotNull final PipelineRegistry pipelineRegistry,
            @NotNull final AuthManagerRegistry authManagerRegistry,
            @NotNull final AuthorizationManagerRegistry authorizationManagerRegistry,
            @NotNull final RealmManager realmManager,
            @NotNull final AccessLogManager accessLogManager,
            @NotNull final SecurityExtensionConfiguration extensionConfiguration) {
        this.pipelineRegistry = pipelineRegistry;
        this.authManagerRegistry = authManagerRegistry;
        this.authorizationManagerRegistry = authorizationManagerRegistry;
        this.realmManager = realmManager;
        this.accessLogManager = accessLogManager;
        this.extensionConfiguration = extensionConfiguration;
    }

    /**
     * Starts all subsystems of the extension.
     */
    public void start() {
        // Runs before every other step, so the realms are already started when the registries
        // receive the configuration.
        realmManager.startRealms();
        // This and the next three steps all receive the same configuration object.
        authManagerRegistry.configure(extensionConfiguration);
        authorizationManagerRegistry.initialize(extensionConfiguration);
        pipelineRegistry.configure(extensionConfiguration);
        accessLogManager.applyConfiguration(extensionConfiguration);
    }

    /**
     * Stops all subsystems of the extension.
     */
    public void stop() {
        // Only the realms are stopped; the registries and the access log manager set up in start
        // are not called here.
        realmManager.stopRealms();
    }

}
