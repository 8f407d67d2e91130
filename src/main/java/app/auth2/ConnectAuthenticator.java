/*
 * Authenticates and authorizes an MQTT connect without blocking the broker. onConnect pauses the
 * output with a timed async, runs the pipeline's authenticate stage and then its authorize stage,
 * each continued on the injected executor. Authorization results are turned into default topic
 * permissions by the resolver before the client is admitted. A failed authentication goes to the
 * delayer with the shared failure handler, which rejects and resumes. Stages abort by throwing a
 * preallocated exception that the final handler only logs at trace level, and outcomes are
 * reported to the access log.
 */
package app.auth2;

import pipeline.Pipeline;

import config.SimpleAuthContext;
import config.TopicPermissionResolver;

import app.auth.AuthenticationResult;
import app.security.model.MqttPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import delay.Delayer;
import app.security.startup.PreallocatedException;
import security.accesslog.AccessLogManager;

import static app.auth.AuthenticationResult.AuthFailureReason.AUTHENTICATION_TIMED_OUT;
import static app.auth.AuthenticationResult.AuthFailureReason.AUTHORIZATION_TIMED_OUT;
import static com.hivemq.extension.sdk.api.async.Async.Status.CANCELED;

/**
 * Handles MQTT CONNECT: authenticate, authorize, then turn the resolved
 * permissions into default topic permissions.
 */
public class ConnectAuthenticator implements SimpleAuthenticator {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(ConnectAuthenticator.class);

    /**
     * Stateless and shared by all connects; it writes the NOT_AUTHORIZED decision before calling
     * resume, because resume completes the async and the decision must already be on the output.
     */
    private static final @NotNull Consumer<AuthFailureContext> FAILURE_HANDLER;

    static {
        FAILURE_HANDLER = failureContext -> {
            failureContext.async.getOutput().failAuthentication(
                    ConnackReasonCode.NOT_AUTHORIZED,
                    AccessLogManager.describeFailureReason(failureContext.reason));
            failureContext.async.resume();
        };
    }

    private final @NotNull ExecutorService executor;
    private final @NotNull Pipeline pipeline;
    private final @NotNull AccessLogManager accessLogManager;
    private final @NotNull TopicPermissionResolver permissionResolver;
    private final @NotNull Delayer delayer;
    /**
     * Read from the runtime configuration once at construction, so every connect handled by this
     * instance uses the same timeout.
     */
    final @NotNull Duration timeout;
    /**
     * Built once from the authentication-timeout reason, so the client gets the same text whether
     * the timeout hit during authentication or authorization; only the access log tells the two
     * apart.
     */
    static final @NotNull String TIMEOUT_REASON_TEXT =
            AccessLogManager.describeFailureReason(AuthenticationResult.AuthFailureReason.AUTHENTICATION_TIMED_OUT);

    public ConnectAuthenticator(final @NotNull ExecutorService executor,
                                final @NotNull Pipeline pipeline,
                                final @NotNull AccessLogManager accessLogManager,
                                final @NotNull TopicPermissionResolver permissionResolver,
                                final @NotNull RuntimeEntity runtime,
                                final @NotNull Delayer delayer) {
        this.executor = executor;
        this.pipeline = pipeline;
        this.accessLogManager = accessLogManager;
        this.permissionResolver = permissionResolver;
        this.delayer = delayer;
        this.timeout = runtime.getEseTimeout();
    }


    @Override
    public void onConnect(final @NotNull SimpleAuthInput input, final @NotNull SimpleAuthOutput output) {
        // On timeout the connect is rejected with NOT_AUTHORIZED and TIMEOUT_REASON_TEXT. The stages
        // below then see CANCELED.
        final Async<SimpleAuthOutput> async = output.async(
                timeout, TimeoutFallback.FAILURE, ConnackReasonCode.NOT_AUTHORIZED, TIMEOUT_REASON_TEXT);
        // Elapsed time becomes whole milliseconds by integer division, e.g. 2,750,000 ns gives 2
        // ms, and goes to the delayer on failure or is recorded as latency on success.
        final long startTime = System.nanoTime();
        final SimpleAuthContext context = SimpleAuthContext.create(input, async);
        pipeline.authenticate(context)
                .thenComposeAsync(result -> {
                    final Async<SimpleAuthOutput> inputAsync = result.getUser().getAsync();
                    // The timeout can fire while authentication is still running; the fallback
                    // rejection is then already on the output, so this stage only logs and aborts
                    // the chain.
                    if (inputAsync.getStatus() == CANCELED) {
                        accessLogManager.onClientAuthenticationFailed(
                                result.getUser().getInput(),
                                AUTHENTICATION_TIMED_OUT);
                        // Throwing the shared instance skips the authorize and permission stages
                        // and lands in exceptionally, where it is recognized and not logged as an
                        // error.
                        throw PreallocatedException.INSTANCE;
                    }
                    if (!result.isSuccess()) {
                        final AuthenticationResult.AuthFailureReason reason = result.getFailureReason();
                        // Only checked when assertions are enabled; otherwise a null reason is
                        // passed on into the failure context.
                        assert reason != null : "Reason can not be null in the not success case.";
                        // The rejection is left to the failure handler given to the delayer
                        // together with the elapsed milliseconds; nothing in this stage resumes
                        // the async itself.
                        delayer.delay(
                                new AuthFailureContext(inputAsync, reason),
                                FAILURE_HANDLER,
                                (System.nanoTime() - startTime) / 1_000_000L);
                        accessLogManager.onClientAuthenticationFailed(context.getInput(), reason);
                        throw PreallocatedException.INSTANCE;
                    }

                    accessLogManager.onClientAuthenticationSucceeded(context.getInput());
                    // Returning the authorize future lets thenComposeAsync flatten it, so the next
                    // stage receives the authorization result rather than a nested future.
                    return pipeline.authorize(result);
                }, executor)
                .thenAcceptAsync(result -> {
                    final Async<SimpleAuthOutput> inputAsync = result.getValue().getAsync();
                    if (inputAsync.getStatus() == CANCELED) {
                        accessLogManager.onClientAuthenticationFailed(
                                result.getValue().getInput(),
                                AUTHORIZATION_TIMED_OUT);
                        throw PreallocatedException.INSTANCE;
                    }
                    // The resolver first turns the authorization results into MQTT permissions
                    // using the authorized value, then into broker topic permissions; the resolved
                    // list is also what the access log records.
                    final List<MqttPermission> resolved =
                            permissionResolver.substitute(result.getResults(),
                                    result.getValue());
                    final List<TopicPermission> defaultPerms =
                            permissionResolver.buildPermissions(resolved);

                    final SimpleAuthOutput out = inputAsync.getOutput();
                    out.getDefaultPermissions().addAll(defaultPerms);

                    accessLogManager.onClientAuthorizationSucceeded(
                            result.getValue().getInput(),
                            resolved);

                    delayer.recordLatency((System.nanoTime() - startTime) / 1_000_000L);

                    // Permissions and the success decision are set before resume, since resume
                    // completes the async.
                    out.authenticateSuccessfully();
                    inputAsync.resume();
                }, executor)
                .exceptionally(exception -> {
                    // An exception thrown inside an async stage arrives wrapped in a
                    // CompletionException, so both the exception and its cause are checked for the
                    // preallocated instance.
                    if (exception instanceof PreallocatedException ||
                            exception.getCause() instanceof PreallocatedException) {
                        LOGGER.trace("Authentication process skipped");
                    } else {
                        LOGGER.error("Unhandled exception in authentication", exception.getCause());
                        // Only a still-running async is failed here; a canceled one already
                        // received the timeout fallback and is left as it is.
                        if (async.getStatus() == Async.Status.RUNNING) {
                            delayer.delay(
                                    new AuthFailureContext(async, AuthenticationResult.AuthFailureReason.OTHER),
                                    FAILURE_HANDLER,
                                    (System.nanoTime() - startTime) / 1_000_000L);
                            accessLogManager.onClientAuthenticationFailed(
                                    input, AuthenticationResult.AuthFailureReason.OTHER);
                        }
                    }
                    return null;
                });
    }
}
