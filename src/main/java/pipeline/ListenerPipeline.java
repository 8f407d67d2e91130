/*
 * Runs the MQTT connect path for one listener configuration. authenticate passes the context
 * through the authentication preprocessors and then the authentication manager. authorize passes
 * the authenticated user through a separate preprocessor chain and then the authorization manager.
 * Both methods switch to the shared executor between the two stages. createAuthenticator builds a
 * single ConnectAuthenticator on first use, handing it this pipeline along with the executor,
 * access log, runtime settings and delayer, and returns that same instance afterward.
 */
package pipeline;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import app.auth.AuthenticationManager;
import app.auth.AuthenticationResult;
import app.auth2.ConnectAuthenticator;
import app.preprocess.VariableProcessor;
import app.security.model.MqttPermission;
import authorization.AuthorizationManager;
import authorization.AuthorizationResult;
import config.SimpleAuthContext;
import config.TopicPermissionResolver;
import delay.Delayer;
import security.accesslog.AccessLogManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class ListenerPipeline implements Pipeline {

    @NotNull
    private final String name;

    @NotNull
    private final VariableProcessor<SimpleAuthContext> authenticationPreprocessors;
    @NotNull
    private final AuthenticationManager<SimpleAuthContext> authenticator;
    @NotNull
    private final VariableProcessor<SimpleAuthContext> authorizationPreprocessors;
    @NotNull
    private final AuthorizationManager<SimpleAuthContext> authorizer;

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final AccessLogManager auditor;

    @NotNull
    private final RuntimeEntity runtimeEntity;

    @NotNull
    private final Delayer delayer;

    /**
     * Filled lazily by createAuthenticator. It is volatile so that a thread reading it outside the
     * lock sees a fully built authenticator once the reference is non-null.
     */
    @Nullable
    private volatile ConnectAuthenticator authenticatorCache;

    ListenerPipeline(
            final @NotNull String name,
            final @NotNull VariableProcessor<SimpleAuthContext> authenticationPreprocessors,
            final @NotNull AuthenticationManager<SimpleAuthContext> authenticator,
            final @NotNull VariableProcessor<SimpleAuthContext> authorizationPreprocessors,
            final @NotNull AuthorizationManager<SimpleAuthContext> authorizer,
            final @NotNull ExecutorService executor,
            final @NotNull AccessLogManager auditor,
            final @NotNull RuntimeEntity runtimeEntity,
            final @NotNull Delayer delayer) {

        this.name = name;

        this.authenticationPreprocessors = authenticationPreprocessors;
        this.authenticator = authenticator;
        this.authorizationPreprocessors = authorizationPreprocessors;
        this.authorizer = authorizer;

        this.executor = executor;
        this.auditor = auditor;
        this.runtimeEntity = runtimeEntity;
        this.delayer = delayer;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthenticationResult<SimpleAuthContext>> authenticate(final @NotNull SimpleAuthContext authContext) {
        // The stages run in order: the authentication manager starts on the executor only after
        // preprocessing completes. If preprocessing fails, the result fails without calling the
        // manager.
        return authenticationPreprocessors.processVariables(authContext)
                .thenComposeAsync(authenticator::authenticate, executor);
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthorizationResult<MqttPermission, SimpleAuthContext>> authorize(final @NotNull AuthenticationResult<SimpleAuthContext> authResult) {
        // Authorization preprocessing starts from the user held by the authentication result, not
        // from the original connect context.
        return authorizationPreprocessors.processVariables(authResult.getUser())
                .thenComposeAsync(authorizer::authorize, executor);
    }

    @Override
    @NotNull
    public SimpleAuthenticator createAuthenticator(final @NotNull TopicPermissionResolver permissionResolver) {
        // Double-checked locking. The unlocked check keeps later calls cheap, and the second check
        // inside the lock stops two concurrent first callers from both creating an authenticator.
        if (authenticatorCache == null) {
            synchronized (this) {
                if (authenticatorCache == null) {
                    // The permission resolver from the first call is captured here. Resolvers
                    // passed on later calls are ignored because the cached authenticator is
                    // returned.
                    authenticatorCache = new ConnectAuthenticator(executor, this, auditor, permissionResolver, runtimeEntity, delayer);
                }
            }
        }
        return authenticatorCache;
    }

}
