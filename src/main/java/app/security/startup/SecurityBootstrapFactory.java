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
    private final Provider<PipelineRegistry> pipelineProvider;
    private final Provider<AuthManagerRegistry> authenticationModuleProvider;
    private final Provider<AuthorizationManagerRegistry> authorizationModuleProvider;
    private final Provider<RealmManager> controlCenterModuleProvider;
    private final Provider<AccessLogManager> auxiliaryModuleProvider;
    private final Provider<SecurityExtensionConfiguration> extensionConfigurationProvider;

    public SecurityBootstrapFactory(
            Provider<PipelineRegistry> pipelineProvider,
            Provider<AuthManagerRegistry> authenticationModuleProvider,
            Provider<AuthorizationManagerRegistry> authorizationModuleProvider,
            Provider<RealmManager> controlCenterModuleProvider,
            Provider<AccessLogManager> auxiliaryModuleProvider,
            Provider<SecurityExtensionConfiguration> extensionConfigurationProvider) {
        this.pipelineProvider = pipelineProvider;
        this.authenticationModuleProvider = authenticationModuleProvider;
        this.authorizationModuleProvider = authorizationModuleProvider;
        this.controlCenterModuleProvider = controlCenterModuleProvider;
        this.auxiliaryModuleProvider = auxiliaryModuleProvider;
        this.extensionConfigurationProvider = extensionConfigurationProvider;
    }

    /**
     * Each call reads the providers afresh and builds a new bootstrap; nothing is cached.
     */
    public SecurityExtensionBootstrap create() {
        return newInstance(pipelineProvider.get(), authenticationModuleProvider.get(),
                authorizationModuleProvider.get(), controlCenterModuleProvider.get(),
                auxiliaryModuleProvider.get(), extensionConfigurationProvider.get());
    }

    /**
     * Builds without providers. It sits in the same package so it can reach the package-private
     * constructor.
     */
    public static SecurityExtensionBootstrap newInstance(
            PipelineRegistry pipelineProvider,
            AuthManagerRegistry authenticationModule,
            AuthorizationManagerRegistry authorizationModule,
            RealmManager controlCenterModule,
            AccessLogManager auxiliaryModule,
            SecurityExtensionConfiguration configuration) {
        return new SecurityExtensionBootstrap(pipelineProvider, authenticationModule, authorizationModule,
                controlCenterModule, auxiliaryModule, configuration);
    }

    /**
     * The raw Factory returns Object, so callers cast the result to SecurityExtensionBootstrap.
     */
    @Override
    public Object get() {
        return create();
    }
}
