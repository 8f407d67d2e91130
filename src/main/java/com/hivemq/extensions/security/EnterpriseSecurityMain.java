/*
 * Entry point the HiveMQ broker calls to start and stop the security extension. On start it loads
 * extra jars, builds the Dagger component from the start input, starts the bootstrap it provides,
 * then registers the authentication expirer as client lifecycle listener and the authenticator
 * provider, and applies version-dependent authenticator setup. Any failure blocks startup with a
 * reason and stops whatever bootstrap was already created; stop reuses that same path.
 */
package com.hivemq.extensions.security;

import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import app.di.ExtensionServicesModule;
import app.security.startup.HiveMqVersion;
import app.security.startup.SecurityExtensionBootstrap;
import app.security.wiring.DaggerSecurityComponent;
import app.security.wiring.SecurityComponent;
import config.loader.ConfigurationException;
import security.support.JarLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseSecurityMain implements ExtensionMain {

    private static final @NotNull Logger log = LoggerFactory.getLogger(EnterpriseSecurityMain.class);

    /**
     * Set only once the component is built, so it stays null when startup fails earlier;
     * stopManager relies on that check.
     */
    private @Nullable SecurityExtensionBootstrap manager;

    public void extensionStart(@NotNull final ExtensionStartInput input,
                               @NotNull final ExtensionStartOutput output) {
        try {
            final long start = System.currentTimeMillis();

            // The returned service is discarded; if the call throws, the generic handler below
            // blocks startup before anything is loaded.
            EnterpriseServices.controlCenterService();

            JarLoader.loadJars(input);

            log.info("Starting HiveMQ Enterprise Security Extension.");

            final SecurityComponent component = DaggerSecurityComponent.builder()
                    .setModule(new ExtensionServicesModule(input))
                    .build();

            // Assigned before start() so that a failure inside start still leaves the catch blocks
            // able to stop it.
            manager = component.bootstrap();
            manager.start();

            log.debug("Registering Authentication Expirer Provider.");
            final AuthenticationExpirer authenticationExpirer = component.authenticationExpirer();
            // The same expirer instance is handed out for every provider request.
            Services.eventRegistry().setClientLifecycleEventListener(clientLifecycleEventListenerProviderInput ->
                    authenticationExpirer);

            final SecurityAuthenticatorProvider authenticatorProvider = component.authenticatorProvider();

            log.debug("Registering HiveMQ Authenticator Provider.");
            Services.securityRegistry().setAuthenticatorProvider(authenticatorProvider);

            log.debug("Adding HiveMQ version dependent features.");
            component.controlCenterPipelineConfigurer().configureAuthenticator(HiveMqVersion.fromServerInformation(input));

            log.info("Started HiveMQ Enterprise Security Extension successfully in {}ms.", System.currentTimeMillis() - start);

        } catch (final ConfigurationException e) {
            log.error("The HiveMQ Enterprise Security Extension could not start because of a configuration error: {}.", e.getReason());
            output.preventExtensionStartup(e.getReason());
            stopManager();
        } catch (final Exception e) {
            log.error("The HiveMQ Enterprise Security Extension could not start because of an internal error.", e);
            output.preventExtensionStartup("Internal Error");
            stopManager();
        }
    }

    public void extensionStop(@NotNull final ExtensionStopInput input,
                              @NotNull final ExtensionStopOutput output) {
        // Stopping is timed only for the log message; it calls stopManager just like a failed
        // start.
        final long stop = System.currentTimeMillis();
        log.info("Shutting down HiveMQ Enterprise Security Extension.");
        stopManager();
        log.info("Stopped HiveMQ Enterprise Security Extension successfully in {}ms.", System.currentTimeMillis() - stop);
    }

    private void stopManager(){
        if (manager != null){
            manager.stop();
        }
    }
}
