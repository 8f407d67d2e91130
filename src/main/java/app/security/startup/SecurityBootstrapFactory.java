/*
 * Builds SecurityExtensionBootstrap objects for Dagger from six providers. create, and get through
 * it, asks each provider for a value and passes the six values to newInstance, which calls the
 * package-private constructor in the same order. Each call returns a new bootstrap; whether its
 * dependencies are new or shared depends on what each provider returns.
 */
package app.security.startup;

import app.auth.AuthManagerRegistry;
import authorization.AuthorizationManagerRegistry;
import pipeline.PipelineRegistry;
import security.accesslog.AccessLogManager;
import security.realm.RealmManager;

import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that creates {@link SecurityExtensionBootstrap} instances from the injected providers.
 */
public final class SecurityBootstrapFactory implements Factory {

    /**
     * create dereferences all six providers, which the constructor is given.
     */
    private final Provider<PipelineRegistry> pipelineRegistryProvider;
    private final Provider<AuthManagerRegistry> authManagerRegistryProvider;
    private final Provider<AuthorizationManagerRegistry> authorizationManagerRegistryProvider;
    private final Provider<RealmManager> realmManagerProvider;
    private final Provider<AccessLogManager> accessLogManagerProvider;
    private final Provider<SecurityExtensionConfiguration> extensionConfigurationProvider;

    /**
     * Only keeps the six providers; none is called until create runs, so building this factory
     * does not build any subsystem.
     */
    public SecurityBootstrapFactory(
            Provider<PipelineRegistry> pipelineRegistryProvider,
            Provider<AuthManagerRegistry> authManagerRegistryProvider,
            Provider<AuthorizationManagerRegistry> authorizationManagerRegistryProvider,
            Provider<RealmManager> realmManagerProvider,
            Provider<AccessLogManager> accessLogManagerProvider,
            Provider<SecurityExtensionConfiguration> extensionConfigurationProvider) {
        this.pipelineRegistryProvider = pipelineRegistryProvider;
        this.authManagerRegistryProvider = authManagerRegistryProvider;
        this.authorizationManagerRegistryProvider = authorizationManagerRegistryProvider;
        this.realmManagerProvider = realmManagerProvider;
        this.accessLogManagerProvider = accessLogManagerProvider;
        this.extensionConfigurationProvider = extensionConfigurationProvider;
    }

    /**
     * Calls get on the providers in field order, registry first and configuration last, then hands
     * the values to newInstance.
     */
    public SecurityExtensionBootstrap create() {
        return newInstance(pipelineRegistryProvider.get(), authManagerRegistryProvider.get(),
                authorizationManagerRegistryProvider.get(), realmManagerProvider.get(),
                accessLogManagerProvider.get(), extensionConfigurationProvider.get());
    }

    /**
     * Each parameter has a distinct type, so passing the arguments in the wrong order would fail
     * to compile rather than wire the wrong subsystem.
     */
    public static SecurityExtensionBootstrap newInstance(
            PipelineRegistry pipelineRegistry,
            AuthManagerRegistry authManagerRegistry,
            AuthorizationManagerRegistry authorizationManagerRegistry,
            RealmManager realmManager,
            AccessLogManager accessLogManager,
            SecurityExtensionConfiguration configuration) {
        return new SecurityExtensionBootstrap(pipelineRegistry, authManagerRegistry, authorizationManagerRegistry,
                realmManager, accessLogManager, configuration);
    }

    /**
     * Returns Object because Factory is implemented as a raw type; the value is always a
     * SecurityExtensionBootstrap built by create.
     */
    @Override
    public Object get() {
        return create();
    }
}
