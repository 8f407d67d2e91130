/*
 * Authenticates and authorizes a Control Center login along the same path as MQTT connects: a
 * timed async output, the pipeline's authenticate stage, then its authorize stage, each continued
 * on the injected executor. Authorized results are mapped into Control Center permissions on the
 * output before success is signaled. A failed authentication is handed to the delayer with the
 * shared failure handler, while timeouts and unexpected errors end the chain through a
 * preallocated exception or the exceptionally handler. Rejections here carry no reason code or
 * text.
 */
package app.auth2;

import app.security.startup.PreallocatedException;

import delay.Delayer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.security.model.ControlCenterPermission;
import config.ControlCenterAuthContext;
import pipeline.ControlCenterPipeline;
import security.accesslog.AccessLogManager;

import static app.auth.AuthenticationResult.AuthFailureReason.AUTHENTICATION_TIMED_OUT;
import static app.auth.AuthenticationResult.AuthFailureReason.AUTHORIZATION_TIMED_OUT;
import static app.auth.AuthenticationResult.AuthFailureReason.OTHER;
import static com.hivemq.extension.sdk.api.async.Async.Status.CANCELED;
import static com.hivemq.extension.sdk.api.async.Async.Status.RUNNING;

public class ControlCenterAuthHandler implements ControlCenterAuthenticator {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(ConnectAuthenticator.class);

    /**
     * Shared by all logins; it fails the output before calling resume, since resume completes the
     * async and the decision must already be set.
     */
    private static final @NotNull Consumer<Async<ControlCenterAuthOutput>> FAILURE_HANDLER;

    static {
        FAILURE_HANDLER = async -> {
            async.getOutput().failAuthentication();
            async.resume();
        };
    }

    private final @NotNull ExecutorService executor;
    private final @NotNull ControlCenterPipeline pipeline;
    private final @NotNull AccessLogManager accessLogManager;
    private final @NotNull Delayer delayer;
    final @NotNull Duration timeout;

    public ControlCenterAuthHandler(
            final @NotNull ExecutorService executor,
            final @NotNull ControlCenterPipeline pipeline,
            final @NotNull AccessLogManager accessLogManager,
            final @NotNull Delayer delayer,
            final @NotNull RuntimeEntity runtime) {
        this.executor = executor;
        this.pipeline = pipeline;
        this.accessLogManager = accessLogManager;
        this.delayer = delayer;
        this.timeout = runtime.getEseTimeout();
    }

    @Override
    public void onLogin(
            final @NotNull ControlCenterAuthInput input,
            final @NotNull ControlCenterAuthOutput output) {
        final long startTime = System.nanoTime();
        // With the FAILURE fallback and no reason, a timed-out login is simply rejected; the later
        // stages detect this through the CANCELED status.
        final Async<ControlCenterAuthOutput> async = output.async(timeout, TimeoutFallback.FAILURE);
        final ControlCenterAuthContext context = ControlCenterAuthContext.create(input, async);
        pipeline.authenticate(context)
                .thenComposeAsync(result -> {
                    final Async<ControlCenterAuthOutput> inputAsync = result.getUser().getAsync();
                    // The timeout may fire during authentication; the fallback has already
                    // rejected the login, so this stage only logs and aborts.
                    if (inputAsync.getStatus() == CANCELED) {
                        accessLogManager.onControlCenterAuthenticationFailed(
                                result.getUser().getInput(),
                                AUTHENTICATION_TIMED_OUT);
                        // Throwing the shared instance skips the authorize stage and reaches
                        // exceptionally, which treats it as an expected abort.
                        throw PreallocatedException.INSTANCE;
                    }

                    if (!result.isSuccess()) {
                        // The async itself is the handler's argument; elapsed time is passed as
                        // whole milliseconds, e.g. 1,999,999 ns becomes 1 ms.
                        delayer.delay(
                                inputAsync,
                                FAILURE_HANDLER,
                                (System.nanoTime() - startTime) / 1_000_000L);
                        accessLogManager.onControlCenterAuthenticationFailed(result.getUser().getInput(),
                                result.getFailureReason());
                        throw PreallocatedException.INSTANCE;
                    }
                    accessLogManager.onControlCenterAuthenticationSucceeded(result.getUser().getInput());
                    // Returning the authorize future lets thenComposeAsync flatten it, so the next
                    // stage gets the authorization result directly.
                    return pipeline.authorize(result);
                }, executor)
                .thenAcceptAsync(result -> {
                    final Async<ControlCenterAuthOutput> inputAsync = result.getValue().getAsync();
                    // Same timeout check for the authorization phase, logged with its own reason.
                    if (inputAsync.getStatus() == CANCELED) {
                        accessLogManager.onControlCenterAuthenticationFailed(
                                result.getValue().getInput(),
                                AUTHORIZATION_TIMED_OUT);
                        throw PreallocatedException.INSTANCE;
                    }
                    final ControlCenterAuthOutput out = inputAsync.getOutput();
                    // Collecting into a set drops duplicates that map to the same Control Center
                    // permission, while the access log below receives the unmapped results.
                    out.getUserPermissions().addAll(
                            result.getResults().stream()
                                    .map(ControlCenterPermission::fromPermission)
                                    .collect(Collectors.toSet()));

                    accessLogManager.onControlCenterAuthorizationSucceeded(
                            result.getValue().getInput(),
                            result.getResults());

                    delayer.recordLatency((System.nanoTime() - startTime) / 1_000_000L);

                    // Permissions and the success decision must be on the output before resume
                    // completes the async.
                    out.authenticateSuccessfully();
                    inputAsync.resume();

                }, executor)
                .exceptionally(exception -> {
                    // Exceptions thrown in an async stage arrive wrapped in a CompletionException,
                    // so the cause is checked as well as the exception.
                    if (exception instanceof PreallocatedException ||
                            exception.getCause() instanceof PreallocatedException) {
                        LOGGER.trace("Authentication process skipped");
                    } else {
                        LOGGER.error("Unhandled exception in authentication", exception.getCause());
                        // Only a still-running async is failed; a canceled login already received
                        // the timeout fallback.
                        if (async.getStatus() == RUNNING) {
                            delayer.delay(async, FAILURE_HANDLER, (System.nanoTime() - startTime) / 1_000_000L);
                            accessLogManager.onControlCenterAuthenticationFailed(input, OTHER);
                        }
                    }
                    return null;
                });
    }

}
