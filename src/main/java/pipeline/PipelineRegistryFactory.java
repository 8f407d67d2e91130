/*
 * Creates PipelineRegistry objects through the Dagger factory interface. get resolves all five
 * dependencies from their providers when it is called and passes them to the static newInstance,
 * which calls the registry constructor. Every get yields a new registry with empty pipeline maps,
 * so pipelines configured on one instance are not visible through another.
 */
package pipeline;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.auth.AuthManagerRegistry;
import app.preprocess.PreprocessorChain;
import authorization.AuthorizationManagerRegistry;
import security.realm.RealmManager;

public final class PipelineRegistryFactory implements Factory<PipelineRegistry> {

    private final Provider<AuthManagerRegistry> authenticatorRegistryProvider;
    private final Provider<AuthorizationManagerRegistry> authorizerRegistryProvider;
    private final Provider<PreprocessorChain> preprocessorRegistryProvider;
    private final Provider<RealmManager> realmManagerProvider;
    private final Provider<PipelineFactory> pipelineFactoryProvider;

    /**
     * Only stores the providers. Nothing is resolved until get or createInstance runs.
     */
    public PipelineRegistryFactory(final Provider<AuthManagerRegistry> authenticatorRegistryProvider,
                                   final Provider<AuthorizationManagerRegistry> authorizerRegistryProvider,
                                   final Provider<PreprocessorChain> preprocessorRegistryProvider,
                                   final Provider<RealmManager> realmManagerProvider, final Provider<PipelineFactory> pipelineFactoryProvider) {
        this.authenticatorRegistryProvider = authenticatorRegistryProvider;
        this.authorizerRegistryProvider = authorizerRegistryProvider;
        this.preprocessorRegistryProvider = preprocessorRegistryProvider;
        this.realmManagerProvider = realmManagerProvider;
        this.pipelineFactoryProvider = pipelineFactoryProvider;
    }

    public PipelineRegistry createInstance() {
        // The argument order follows the registry constructor, which takes the realm manager
        // before the pipeline factory.
        return newInstance(authenticatorRegistryProvider.get(),
                authorizerRegistryProvider.get(),
                preprocessorRegistryProvider.get(),
                realmManagerProvider.get(),
                pipelineFactoryProvider.get());
    }

    public static PipelineRegistryFactory create(final Provider<AuthManagerRegistry> authenticatorRegistryProvider,
                                                 final Provider<AuthorizationManagerRegistry> authorizerRegistryProvider,
                                                 final Provider<PreprocessorChain> preprocessorRegistryProvider,
                                                 final Provider<RealmManager> realmManagerProvider,
                                                 final Provider<PipelineFactory> pipelineFactoryProvider) {
        return new PipelineRegistryFactory(authenticatorRegistryProvider,
                authorizerRegistryProvider,
                preprocessorRegistryProvider,
                realmManagerProvider,
                pipelineFactoryProvider);
    }

    /**
     * Skips the providers, for callers that already hold resolved dependencies.
     */
    public static PipelineRegistry newInstance(final AuthManagerRegistry authenticatorRegistry,
                                               final AuthorizationManagerRegistry authorizerRegistry,
                                               final PreprocessorChain preprocessorRegistry,
                                               final RealmManager realmManager,
                                               final PipelineFactory pipelineFactory) {
        return new PipelineRegistry(authenticatorRegistry, authorizerRegistry, preprocessorRegistry, realmManager, pipelineFactory);
    }

    @Override
    public PipelineRegistry get() {
        return createInstance();
    }

}
