/*
 * Implements the control-center pipeline by running a fixed preprocessing chain ahead of an
 * authentication manager and leaving authorization to a role-based manager. The chain has two
 * steps. One pairs the control-center login variable with the authentication key. The other pairs
 * the control-center password with the byte secret through the UTF-8 codec. Authentication then
 * continues on the shared executor. createAuthenticator wires this pipeline, the executor, the
 * access log, the runtime settings and the delayer into a handler.
 */
package pipeline;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.crypto.Codec;

import app.auth.AuthenticationManager;
import app.auth.AuthenticationResult;
import app.auth2.ControlCenterAuthHandler;
import app.preprocess.VariableProcessor;
import app.security.model.ControlCenterPermission;
import authorization.AuthorizationResult;
import authorization.RoleAuthorizationManager;
import config.ControlCenterAuthContext;
import delay.Delayer;
import encoding.CodecChain;
import security.accesslog.AccessLogManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlCenterPipelineImpl implements ControlCenterPipeline {

    @NotNull
    private static final Logger LOGGER = LoggerFactory.getLogger(ControlCenterPipelineImpl.class);

    @NotNull
    private final String name;

    @NotNull
    private final AuthenticationManager<ControlCenterAuthContext> authenticator;

    @NotNull
    private final RoleAuthorizationManager<ControlCenterAuthContext> authorizer;

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final AccessLogManager auditor;

    @NotNull
    private final RuntimeEntity runtimeEntity;

    /**
     * Passed to every handler this pipeline creates. PipelineFactory decides which delayer arrives
     * here by asking its provider once per pipeline.
     */
    @NotNull
    private final Delayer delayer;

    public ControlCenterPipelineImpl(
            final @NotNull String name,
            final @NotNull AuthenticationManager<ControlCenterAuthContext> authenticator,
            final @NotNull RoleAuthorizationManager<ControlCenterAuthContext> authorizer,
            final @NotNull ExecutorService executor,
            final @NotNull AccessLogManager auditor,
            final @NotNull RuntimeEntity runtimeEntity,
            final @NotNull Delayer delayer) {

        this.name = name;
        this.authenticator = authenticator;
        this.authorizer = authorizer;
        this.executor = executor;
        this.auditor = auditor;
        this.runtimeEntity = runtimeEntity;
        this.delayer = delayer;
    }

    /**
     * Fixed preprocessing chain that is used for control center authentication.
     */
    private final VariableProcessor<ControlCenterAuthContext> variableProcessor = new CodecChain.Builder<ControlCenterAuthContext>()
            .addStep(ESEVariable.CONTROL_CENTER_LOGIN, ESEVariable.AUTHENTICATION_KEY, null)
            .addStep(ESEVariable.CONTROL_CENTER_PASSWORD, ESEVariable.AUTHENTICATION_BYTE_SECRET, Codec.UTF8)
            .build();

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthenticationResult<ControlCenterAuthContext>> authenticate(final @NotNull ControlCenterAuthContext authContext) {
        // Authentication starts only after preprocessing completes, and thenComposeAsync runs it
        // on the pipeline executor rather than on the thread that finished preprocessing. If
        // preprocessing fails, the authenticator is not called and the returned future fails.
        return variableProcessor.processVariables(authContext)
                .thenComposeAsync(authenticator::authenticate, executor);
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthorizationResult<ControlCenterPermission, ControlCenterAuthContext>> authorize(final @NotNull AuthenticationResult<ControlCenterAuthContext> authResult) {
        // There is no preprocessing and no executor hop here. The role manager's future is
        // returned as is, for the user carried by the authentication result.
        return authorizer.authorizeRoles(authResult.getUser());
    }

    @Override
    public @NotNull ControlCenterAuthHandler createAuthenticator() {
        // Builds a new handler on every call, unlike ListenerPipeline, which caches its
        // authenticator.
        return new ControlCenterAuthHandler(executor, this, auditor, delayer, runtimeEntity);
    }

}
