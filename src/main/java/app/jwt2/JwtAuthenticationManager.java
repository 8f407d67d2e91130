/*
 * Authenticates a client by treating its authentication byte secret as a JWT and checking it
 * against one JWT realm. The constructor turns the pipeline's validation settings into validators
 * once, and authenticate delegates to validate, then marks a success or failure meter on the
 * outcome. Each check that fails returns an already completed failed result, and only the
 * introspection step runs asynchronously. On success it writes the subject and enclosed roles into
 * the authorization variables and, when configured, registers the token's expiry with the expirer.
 */
package app.jwt2;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import app.auth.AuthenticationManager;
import app.auth.AuthenticationResult;
import app.auth.DefaultAuthenticationResult;
import app.jwt.JwtRealmService;

import config.AbstractAuthContext;

import convert.Enclosing;

import jwt.CustomClaimsValidator;
import jwt.ExpirationValidator;
import jwt.IntrospectionValidator;
import jwt.JwtAuthenticator;
import jwt.ReservedClaimsValidator;

import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;
import security.spi.ConnectPacketVariablesSource;
import security.support.JwtClaimReader;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the JWT taken from the authentication byte secret, then sets the username and
 * roles in the authorization variables. Checks run in this order: realm running, secret present, token
 * parses, reserved claims, expiry, custom claims, signature, introspection.
 */
public class JwtAuthenticationManager<V extends AbstractAuthContext & AuthenticationVariablesSource & AuthorizationVariablesSource & ConnectPacketVariablesSource> implements AuthenticationManager<V> {

    /**
     * Used only to format the expiry time in trace logs, in the JVM's default zone.
     */
    private static final @NotNull DateTimeFormatter dateFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS XXX").withZone(ZoneId.systemDefault());
    private static final @NotNull Logger logger = LoggerFactory.getLogger(JwtAuthenticationManager.class);

    private final @NotNull JwtRealmService realm;

    private final @NotNull JwtParser jwtParser;

    private final @NotNull AuthenticationExpirer expirer;
    private final @NotNull ExecutorService executor;

    private final @NotNull ReservedClaimsValidator reservedClaimsValidator;
    private final @NotNull ExpirationValidator expirationValidator;
    private final @NotNull CustomClaimsValidator customClaimsValidator;
    private final @NotNull JwtAuthenticator signatureKeyValidator;
    /**
     * Kept as settings; the IntrospectionValidator is built per token with the realm's current
     * introspection client.
     */
    private final @NotNull JwtAuthenticationManagerEntity.Introspection introspection;
    private final @NotNull ObjectMapper objectMapper;
    /**
     * Read from the expiry-grace settings; when true, a valid token also sets a connection expiry
     * for the client.
     */
    private final boolean disconnectOnExpiry;

    private final @NotNull Enclosing roleEnclosing;
    private final @NotNull Meter successMeter;

    private final @NotNull Meter failureMeter;

    public JwtAuthenticationManager(final @NotNull JwtRealmService realm,
                                    final @NotNull JwtAuthenticationManagerEntity.Validation validation,
                                    final @NotNull JwtParser jwtParser,
                                    final @NotNull AuthenticationExpirer expirer,
                                    final @NotNull ObjectMapper objectMapper,
                                    final @NotNull MetricRegistry metrics,
                                    final @NotNull ExecutorService executor) {

        this.realm = realm;

        this.jwtParser = jwtParser;
        this.expirer = expirer;
        this.executor = executor;

        this.reservedClaimsValidator = new ReservedClaimsValidator(validation.getReservedClaims());
        this.expirationValidator = new ExpirationValidator(validation.getExpGrace());
        this.customClaimsValidator = new CustomClaimsValidator(validation.getCustomClaims());
        // The realm's key set and introspection client exist only while it runs, so they are
        // asked for when a token is checked.
        this.signatureKeyValidator = new JwtAuthenticator(() -> realm.getJwkSetProvider().get());
        this.introspection = validation.getIntrospection();
        this.objectMapper = objectMapper;

        this.disconnectOnExpiry = validation.getExpGrace().isDisconnect();

        // Role values are enclosed in {{ and }}.
        this.roleEnclosing = new Enclosing("{{", "}}", "jwt-authentication-manager");

        // MetricRegistry.meter returns the existing meter for a name already registered, so
        // managers on the same realm name share both meters.
        this.successMeter = metrics.meter("com.hivemq.extensions.ese.jwt.validate.success." + realm.getRealmName());
        this.failureMeter = metrics.meter("com.hivemq.extensions.ese.jwt.validate.failed." + realm.getRealmName());
    }

    /**
     * The meters are marked only when validate's future completes normally; if it completes
     * exceptionally, thenApply is skipped, neither meter moves and the exception reaches the
     * caller.
     */
    @Override
    public @NotNull CompletableFuture<@NotNull AuthenticationResult<V>> authenticate(final @NotNull V input) {
        return validate(input)
                .thenApply(result -> {
                    if (result.isSuccess()) {
                        successMeter.mark();
                    } else {
                        failureMeter.mark();
                    }
                    return result;
                });
    }

    /**
     * Failure reasons follow the step that failed: OTHER for a stopped realm, UNKNOWN_KEY for a
     * missing or unparseable secret, and WRONG_SECRET for every later claim, signature or
     * introspection rejection.
     */
    private @NotNull CompletableFuture<@NotNull AuthenticationResult<V>> validate(@NotNull final V input) {
        if (!realm.isRunning()) {
            logger.error("Tried to authenticate against a not running realm {}.", realm.getRealmName());
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.OTHER));
        }

        // A null value means the variable was never set for this client, which is treated as no
        // credential rather than a wrong one.
        final byte[] secret = input.getAuthenticationVariables().authenticationSecret.getValue();
        if (secret == null) {
            logger.debug("ESEVariable {} must be set before using a jwt-authentication-manager.", ESEVariable.AUTHENTICATION_BYTE_SECRET);
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.UNKNOWN_KEY));
        }

        // The parser only decodes the token's structure without checking claims or signature,
        // returning null for malformed input; all actual validation happens in the steps below.
        final JwtContext context = jwtParser.parse(secret);
        if (context == null) {
            logger.debug("Could not parse content of ESEVariable {} into a JWT.", ESEVariable.AUTHENTICATION_BYTE_SECRET);
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.UNKNOWN_KEY));
        }

        // The guard avoids reading the token id and client id when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Validating JWT token with jti {} from client with ID {}.", JwtClaimReader.getTokenId(context), input.getConnectPacketVariables().clientId.getValue());
        }
        if (logger.isTraceEnabled()) {
            logger.trace("JWT compact form {}.", context.getJwt());
        }

        // Besides valid, the result carries subject and scope values used further down to fill the
        // authorization variables.
        final ReservedClaimsValidator.ValidationResult reservedClaims = reservedClaimsValidator.validate(context, input);
        if (!reservedClaims.valid) {
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.WRONG_SECRET));
        }

        // The result's expirationTime, in epoch milliseconds, is reused later for the connection
        // expiry.
        final ExpirationValidator.ValidationResult expiration = expirationValidator.validate(context);
        if (!expiration.valid) {
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.WRONG_SECRET));
        }

        // Evaluated left to right with short-circuiting, so the signature is checked only for
        // tokens whose custom claims pass.
        if (!customClaimsValidator.validate(context, input) || !signatureKeyValidator.verify(context)) {
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.WRONG_SECRET));
        }

        // The realm's introspection client is fetched at call time, like the key set; an invalid
        // answer gives WRONG_SECRET, and only a valid one reaches the variable updates below.
        return new IntrospectionValidator(introspection, realm.getIntrospectionClient(), objectMapper).validate(context).thenApply(valid -> {
            if (!valid) {
                return new DefaultAuthenticationResult<>(input, false, AuthenticationResult.AuthFailureReason.WRONG_SECRET);
            }

            // Because the expiry is set before the authorization variables, a failing cast leaves
            // those variables unchanged.
            if (disconnectOnExpiry) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Setting authentication expiry to {} from JWT with jti {}.", dateFormat.format(Instant.ofEpochMilli(expiration.expirationTime)), JwtClaimReader.getTokenId(context));
                }
                // Requires the context's input to be a ClientBasedInput; otherwise the
                // ClassCastException completes the future exceptionally.
                expirer.setConnectionExpiry((ClientBasedInput) input.getInput(), expiration.expirationTime);
            }

            // A subject from the reserved-claims check wins; otherwise the token's own subject
            // claim is used, and a token without one sets the key to null.
            if (reservedClaims.subject != null) {
                input.getAuthorizationVariables().authorizationKey.setValue(reservedClaims.subject);
            } else {
                input.getAuthorizationVariables().authorizationKey.setValue(JwtClaimReader.getSubject(context).orElse(null));
            }

            // Same precedence for roles: a single scope from the reserved-claims check is enclosed
            // on its own, otherwise every scope in the token is enclosed, with null passed on when
            // the token has none.
            if (reservedClaims.scope != null) {
                input.getAuthorizationVariables().authorizationRoleKey.setValue(roleEnclosing.enclose(reservedClaims.scope));
            } else {
                input.getAuthorizationVariables().authorizationRoleKey.setValue(roleEnclosing.encloseAll(JwtClaimReader.getScopes(context).orElse(null)));
            }
            // Success carries no failure reason, which DefaultAuthenticationResult permits only
            // for successes.
            return new DefaultAuthenticationResult<>(input, true, null);
        });
    }
}
