/*
 * Turns the pipeline entries of a security configuration into live pipelines and picks which one
 * handles each connecting client. configure walks the entries in order. A listener entry gets its
 * two preprocessor chains and the managers registered under the entry's name, and is stored either
 * as the catch-all pipeline, when its listener is "ALL", or under its listener name. A
 * control-center entry replaces the single control-center pipeline. getPipeline prefers the
 * pipeline for the client's listener, then the catch-all, then the deny-all pipeline, and accepts
 * a candidate only when every realm bound to its name is running.
 */
package pipeline;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.AuthenticatorProviderInput;
import com.hivemq.extension.sdk.api.client.parameter.Listener;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;

import app.auth.AuthManagerRegistry;
import app.auth.AuthenticationManager;
import app.preprocess.PreprocessorChain;
import app.preprocess.VariableProcessor;
import authorization.AuthorizationManager;
import authorization.AuthorizationManagerRegistry;
import authorization.RoleAuthorizationManager;
import config.ControlCenterAuthContext;
import config.SimpleAuthContext;
import security.realm.RealmManager;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PipelineRegistry {

    @NotNull
    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineRegistry.class);

    @NotNull
    private final AuthManagerRegistry authenticatorRegistry;
    @NotNull
    private final AuthorizationManagerRegistry authorizerRegistry;
    @NotNull
    private final PreprocessorChain preprocessorRegistry;
    @NotNull
    private final PipelineFactory pipelineFactory;
    @NotNull
    private final RealmManager realmManager;

    /**
     * Keyed by listener name. Entries from earlier configure calls remain unless a new entry uses
     * the same listener name.
     */
    @NotNull
    private final ConcurrentHashMap<String, Pipeline> pipelinesByListener = new ConcurrentHashMap<>();
    /**
     * Set when a listener entry names "ALL". If several entries do, the last one in configuration
     * order wins.
     */
    @Nullable
    private volatile Pipeline allListenersPipeline;
    /**
     * Null until a control-center entry has been configured; getControlCenterPipeline returns that
     * null unchanged.
     */
    @Nullable
    private volatile ControlCenterPipeline controlCenterPipeline;

    @Inject
    PipelineRegistry(
            final @NotNull AuthManagerRegistry authenticatorRegistry,
            final @NotNull AuthorizationManagerRegistry authorizerRegistry,
            final @NotNull PreprocessorChain preprocessorRegistry,
            final @NotNull RealmManager realmManager,
            final @NotNull PipelineFactory pipelineFactory) {
        this.authenticatorRegistry = authenticatorRegistry;
        this.authorizerRegistry = authorizerRegistry;
        this.preprocessorRegistry = preprocessorRegistry;
        this.pipelineFactory = pipelineFactory;
        this.realmManager = realmManager;
    }

    /**
     * Create and cache the pipelines of the configuration.
     */
    public @NotNull CompletableFuture<Void> configure(final @NotNull SecurityExtensionConfiguration configuration) {

        for (final PipelineEntity pipelineEntity : configuration.getPipelines()) {
            // Entries of any other subtype match neither branch and are skipped without a message.
            if (pipelineEntity instanceof ListenerPipelineEntity) {
                final ListenerPipelineEntity listenerPipelineEntity = (ListenerPipelineEntity) pipelineEntity;

                final VariableProcessor<SimpleAuthContext> authenticationPreprocessors = preprocessorRegistry.buildChain(listenerPipelineEntity.getAuthenticationPreprocessors());
                // Both managers are looked up by the entry's pipeline name, not by its listener.
                final AuthenticationManager<SimpleAuthContext> authenticator = authenticatorRegistry.getAuthenticationManager(listenerPipelineEntity.getName());
                final AuthorizationManager<SimpleAuthContext> authorizer = authorizerRegistry.getAuthorizationManager(listenerPipelineEntity.getName());
                final VariableProcessor<SimpleAuthContext> authorizationPreprocessors = preprocessorRegistry.buildChain(listenerPipelineEntity.getAuthorizationPreprocessors());

                final ListenerPipeline listenerPipeline = pipelineFactory.createListenerPipeline(
                        listenerPipelineEntity.getName(),
                        authenticationPreprocessors,
                        authenticator,
                        authorizationPreprocessors,
                        authorizer);

                // "ALL" is the only listener value with special meaning. A pipeline stored as the
                // catch-all is not also put in the per-listener map.
                if ("ALL".equals(listenerPipelineEntity.getListener())) {
                    allListenersPipeline = listenerPipeline;
                } else {
                    pipelinesByListener.put(listenerPipelineEntity.getListener(), listenerPipeline);
                }

            } else if (pipelineEntity instanceof ControlCenterPipelineEntity) {
                final ControlCenterPipelineEntity controlCenterPipelineEntity = (ControlCenterPipelineEntity) pipelineEntity;
                final AuthenticationManager<ControlCenterAuthContext> authenticator = authenticatorRegistry.getAuthenticationManager(controlCenterPipelineEntity.getName());
                final RoleAuthorizationManager<ControlCenterAuthContext> authorizer = authorizerRegistry.getRoleAuthorizationManager(controlCenterPipelineEntity.getName());
                controlCenterPipeline = pipelineFactory.createControlCenterPipeline(controlCenterPipelineEntity.getName(), authenticator, authorizer);
            }
        }

        // All the work above is synchronous, so the returned future is already complete when
        // configure returns. An exception thrown above escapes directly rather than through the
        // future.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Retrieve the pipeline of the specified listener if any or (as fallback) the pipeline registered for all listeners.
     */
    public @NotNull Pipeline getPipeline(final @NotNull AuthenticatorProviderInput authenticatorProviderInput) {
        // The listener may be absent, in which case the lookup goes straight to the catch-all
        // pipeline.
        final Optional<Listener> listener = authenticatorProviderInput.getConnectionInformation().getListener();

        if (listener.isPresent()) {
            final Pipeline pipeline = pipelinesByListener.get(listener.get().getName());
            // A listener pipeline whose realms are not all running is passed over in favour of the
            // catch-all rather than used.
            if (pipeline != null && isReady(pipeline)) {
                return pipeline;
            }
        }

        // The field is read once into a local so that the null check and the readiness check apply
        // to the same pipeline, even if configure replaces the field in the meantime.
        final Pipeline allPipeline = allListenersPipeline;
        if (allPipeline != null && isReady(allPipeline)) {
            return allPipeline;
        }

        LOGGER.debug("Could not find a configured pipeline for listener {}. Access denied.", listener.map(Listener::getName).orElse("UNKNOWN"));
        // The deny-all pipeline is returned instead of null, so callers get a pipeline whose
        // authenticator rejects the connect.
        return pipelineFactory.getDenyAllPipeline();
    }

    private boolean isReady(final @NotNull Pipeline pipeline) {
        // Example: for a pipeline bound to realms A and B where only A is running, the result is
        // false. With no bound realms the loop does not run and the result is true.
        final Set<String> realmNames = realmManager.getPipelineRealmNames(pipeline.getName());
        // a pipeline is only ready if all realms bound to it are started
        boolean allRealmsReady = true;
        for (final String realmName : realmNames) {
            if (!realmManager.getRealm(realmName).isRunning()) {
                allRealmsReady = false;
            }
        }
        return allRealmsReady;
    }

    public @Nullable ControlCenterPipeline getControlCenterPipeline() {
        return controlCenterPipeline;
    }
}
