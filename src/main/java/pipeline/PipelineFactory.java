/*
 * Builds the pipeline objects that PipelineRegistry stores and fills in the dependencies they
 * share: the one executor, access log manager and runtime entity held by this singleton. Only the
 * delayer is obtained per pipeline, by calling the provider each time a listener or control-center
 * pipeline is created. Whether pipelines share a delayer therefore depends on how that provider is
 * bound. The deny-all pipeline is injected once and handed out as the same instance on every call.
 */
package pipeline;

import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import app.auth.AuthenticationManager;
import app.preprocess.VariableProcessor;
import authorization.AuthorizationManager;
import authorization.RoleAuthorizationManager;
import config.ControlCenterAuthContext;
import config.SimpleAuthContext;
import delay.Delayer;
import security.accesslog.AccessLogManager;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.hivemq.extension.sdk.api.annotations.NotNull;

@Singleton
public class PipelineFactory {

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final AccessLogManager auditor;

    @NotNull
    private final RuntimeEntity runtimeEntity;

    @NotNull
    private final DenyAllPipeline denyAllPipeline;

    /**
     * Held as a provider rather than a value, so that each pipeline created triggers its own get
     * call.
     */
    @NotNull
    private final Provider<Delayer> delayerProvider;

    @Inject
    PipelineFactory(
            final @NotNull ExecutorService executor,
            final @NotNull AccessLogManager auditor,
            final @NotNull RuntimeEntity runtimeEntity,
            final @NotNull DenyAllPipeline denyAllPipeline,
            final @NotNull Provider<Delayer> delayerProvider) {
        this.executor = executor;
        this.auditor = auditor;
        this.runtimeEntity = runtimeEntity;
        this.denyAllPipeline = denyAllPipeline;
        this.delayerProvider = delayerProvider;
    }

    /**
     * Each call builds a new pipeline with its own empty authenticator cache, even for a name that
     * was built before.
     */
    @NotNull
    final ListenerPipeline createListenerPipeline(
            final @NotNull String name,
            final @NotNull VariableProcessor<SimpleAuthContext> authenticationPreprocessors,
            final @NotNull AuthenticationManager<SimpleAuthContext> authenticator,
            final @NotNull VariableProcessor<SimpleAuthContext> authorizationPreprocessors,
            final @NotNull AuthorizationManager<SimpleAuthContext> authorizer) {

        return new ListenerPipeline(
                name,
                authenticationPreprocessors,
                authenticator,
                authorizationPreprocessors,
                authorizer,
                executor,
                auditor,
                runtimeEntity,
                delayerProvider.get());
    }

    /**
     * Returns the injected instance, so every fallback lookup shares one deny-all pipeline.
     */
    @NotNull
    final DenyAllPipeline getDenyAllPipeline() {
        return denyAllPipeline;
    }

    @NotNull
    final ControlCenterPipelineImpl createControlCenterPipeline(
            final @NotNull String name,
            final @NotNull AuthenticationManager<ControlCenterAuthContext> authenticator,
            final @NotNull RoleAuthorizationManager<ControlCenterAuthContext> authorizer) {

        // Like the listener pipeline, it gets a delayer drawn fresh from the provider for this
        // pipeline alone.
        return new ControlCenterPipelineImpl(
                name,
                authenticator,
                authorizer,
                executor,
                auditor,
                runtimeEntity,
                delayerProvider.get());
    }

}
