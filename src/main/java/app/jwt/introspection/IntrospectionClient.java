/*
 * Sends token introspection requests for one JWT realm to the configured endpoint as form-encoded
 * POSTs and turns the outcome into an IntrospectionResponse. The constructor fixes everything per
 * realm: an optional Basic authorization header, the request timeout, an HttpClient using the
 * realm's SSL context and the given executor, and a rate meter and timer named after the realm.
 * introspect then only builds the body and request, records metrics and maps the async result. A
 * failed send becomes a response with code -1 and empty content, while a missing endpoint gives a
 * future holding null.
 */
package app.jwt.introspection;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.net.UrlEscapers;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfigurationEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.crypto.Codec;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntrospectionClient {
    private static final Logger logger = LoggerFactory.getLogger(IntrospectionClient.class);

    private final @NotNull Duration timeout;
    private final @NotNull JwtConfigurationEntity configuration;
    private final @NotNull String realmName;
    private final @NotNull HttpClient httpClient;
    /**
     * Null when no simple auth is configured, and then no Authorization header is sent.
     */
    private final @Nullable String authorizationHeader;
    private final @NotNull Meter requestMeter;
    private final @NotNull Timer requestTimer;

    public IntrospectionClient(final @NotNull SSLContext sslContext,
                               final @NotNull JwtConfigurationEntity configuration,
                               final @NotNull MetricRegistry metrics,
                               final @NotNull String realmName,
                               final @NotNull ExecutorService executorService,
                               final @NotNull RuntimeEntity runtime) {

        this.configuration = configuration;
        this.realmName = realmName;

        final var simpleAuthEntity = configuration.getSimpleAuthEntity();
        if (simpleAuthEntity != null) {
            // Example: user u and password p give the credential string u:p, which is passed
            // through Codec and sent after the Basic prefix.
            final var credentials = simpleAuthEntity.getUserName() + ":" + simpleAuthEntity.getPassword();
            authorizationHeader = "Basic " + Codec.encodeBase64(Codec.decodeUTF8(credentials));
        } else {
            authorizationHeader = null;
        }

        final var introspection = configuration.getIntrospection();
        if (introspection != null) {
            // The introspection timeout is in milliseconds, so 3000 gives three seconds; without
            // introspection settings the runtime default applies.
            timeout = Duration.ofMillis(introspection.getTimeout());
        } else {
            timeout = runtime.getJwtIntrospectionDefaultTimeout();
        }

        httpClient = HttpClient.newBuilder()
                .sslContext(sslContext)
                .executor(executorService)
                .build();

        // Metric names end in the realm name, so each realm gets its own meter and timer; clients
        // with the same realm name share them, since MetricRegistry returns an existing metric of
        // that name.
        requestMeter = metrics.meter("com.hivemq.extensions.ese.jwt.introspection.rate." + realmName);
        requestTimer = metrics.timer("com.hivemq.extensions.ese.jwt.introspection.time." + realmName);
    }

    public @NotNull CompletableFuture<IntrospectionResponse> introspect(final @NotNull String token) {

        // Both key and value are form-escaped, so a token containing + or = arrives intact; for
        // example, token a+b becomes token=a%2Bb.
        final var bodyPublisher = HttpRequest.BodyPublishers.ofString(
                UrlEscapers.urlFormParameterEscaper().escape("token") + "=" + UrlEscapers.urlFormParameterEscaper().escape(token),
                StandardCharsets.UTF_8);

        // Checks both the settings and their endpoint, since either may be null; the else branch
        // handles both cases.
        if(configuration.getIntrospection() != null && configuration.getIntrospection().get() != null) {
            final URI endpoint = configuration.getIntrospection().get();
            assert endpoint != null;
            final var requestBuilder = HttpRequest.newBuilder(endpoint)
                    .POST(bodyPublisher)
                    .timeout(timeout)
                    .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .setHeader("Accept", "application/json")
                    .setHeader("Accept-Charset", "utf-8")
                    .setHeader("Cache-Control", "no-cache");

            if (authorizationHeader != null) {
                requestBuilder.setHeader("Authorization", authorizationHeader);
            }
            final HttpRequest request = requestBuilder.build();


            // Marked and timed before sending, so failed requests count in the rate and their time
            // until failure is recorded.
            requestMeter.mark();
            final var timerContext = requestTimer.time();

            return httpClient
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .handle((response, exception) -> {

                        // Closed first, so the timer covers the full round trip whether the send
                        // succeeded or failed.
                        timerContext.close();

                        if (exception != null) {
                            // if an exception occurred we unwrap completion exceptions to get access to the cause.
                            if (exception instanceof CompletionException) {
                                // sendAsync failures may arrive wrapped in CompletionException;
                                // unwrapping lets the log show the real cause, such as a timeout
                                // or a connection error.
                                exception = exception.getCause();
                            }

                            if (exception instanceof Exception) {
                                logger.warn("Introspection request for realm \"{}\" was not successful because of: {}", realmName, exception.getMessage());
                            } else {
                                logger.warn("Introspection request for realm \"{}\" was not successful", realmName);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("Introspection request for realm \"{}\" was not successful. Original exception: ", realmName, exception);
                            }
                            // -1 is not an HTTP status, so callers can tell a transport failure
                            // from any server reply.
                            return new IntrospectionResponse(-1, "");
                        }

                        // Any HTTP status, including 4xx or 5xx, is passed on with its body; the
                        // caller decides what it means.
                        return new IntrospectionResponse(response.statusCode(), response.body());
                    });
        } else {
            logger.warn("Could not introspect jwt as no introspection endpoint was set for realm {}.", realmName);
            // The future holds null rather than a response, so callers must check the value before
            // using it.
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Gives the endpoint URI as text, or UNKNOWN when none is configured.
     */
    public @NotNull String getIntrospectionEndpoint() {
        if(configuration.getIntrospection() != null && configuration.getIntrospection().get() != null) {
            return Objects.requireNonNull(configuration.getIntrospection().get()).toString();
        } else {
            return "UNKNOWN";
        }
    }

}
