/*
 * Authenticates a client against user records in a SQL realm by hashing the secret the client sent
 * with the stored salt, algorithm and iteration count, then comparing the result with the stored
 * password hash. A realm that is not running, or a missing key or secret, ends the attempt at once
 * with a completed future. Otherwise the user lookup, the hashing and the comparison are chained
 * on the supplied executor. Every outcome is written into one resultFuture, which is returned
 * before the chain finishes, and early exits inside the chain throw a shared exception to stop
 * later stages. A match also fills the context's authorization key and role key from the user row.
 */
package sql;

import app.security.model.UserInformation;

import app.security.startup.PreallocatedException;

import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;

import security.realm.sql.SqlRealm;

import app.security.lookup.UserInformationLookup;

import config.AbstractAuthContext;
import config.ControlCenterAuthContext;

import lookup.StringVariable;

import app.auth.AuthenticationManager;
import app.auth.AuthenticationResult;
import app.auth.AuthenticationResult.AuthFailureReason;
import app.auth.DefaultAuthenticationResult;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.crypto.Codec;
import com.hivemq.extensions.security.crypto.HashFunction;
import com.hivemq.extensions.security.crypto.HashingStrategy;

import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlAuthenticationManager<V extends AbstractAuthContext & AuthenticationVariablesSource & AuthorizationVariablesSource> implements AuthenticationManager<V> {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(SqlAuthenticationManager.class);

    @NotNull private final SqlRealm realm;

    /**
     * Produces the hash that is compared with the stored password, using the salt, function and
     * iteration count from the user row.
     */
    @NotNull private final HashingStrategy passwordHasher;

    /**
     * Runs both the lookup continuation and the comparison stage.
     */
    @NotNull private final ExecutorService executor;

    public SqlAuthenticationManager(
            @NotNull final SqlRealm realm,
            @NotNull final HashingStrategy passwordHasher,
            @NotNull final ExecutorService executor) {
        this.realm = realm;
        this.passwordHasher = passwordHasher;
        this.executor = executor;
    }

    @NotNull
    @Override
    public CompletableFuture<@NotNull AuthenticationResult<V>> authenticate(@NotNull final V authContext) {

        // This check comes before any variable is read or any lookup is made, and it fails with
        // reason OTHER.
        if (!realm.isRunning()) {
            logger.error("Tried to authenticate against a not running realm {}.", realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                    authContext,
                    false,
                    AuthFailureReason.OTHER));
        }

        final String key = authContext.getAuthenticationVariables().authenticationKey.getValue();
        final byte[] bytesSecret = authContext.getAuthenticationVariables().authenticationSecret.getValue();

        final UserInformationLookup userLookup = realm.getUserRepository();
        // This future is completed by hand from inside the chain and is the only thing the caller
        // sees. The future returned by the chain itself is discarded.
        final CompletableFuture<AuthenticationResult<V>> resultFuture = new CompletableFuture<>();

        if (key == null || bytesSecret == null) {
            logger.debug("ESEVariables {} and {} must be set before using a sql-authentication-manager.",
                    ESEVariable.AUTHENTICATION_KEY, ESEVariable.AUTHENTICATION_BYTE_SECRET);
            // A null key takes precedence: with both key and secret null, the reason is
            // UNKNOWN_KEY.
            if (key == null) {
                resultFuture.complete(new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.UNKNOWN_KEY));
            } else {
                resultFuture.complete(new DefaultAuthenticationResult<>(
                        authContext,
                        false,
                        AuthFailureReason.WRONG_SECRET));
            }
            return resultFuture;
        }

        CompletableFuture<UserInformation> userFuture;
        // Control center contexts are looked up among the Control Center users. All other contexts
        // use getUserInformation.
        if (authContext instanceof ControlCenterAuthContext) {
            userFuture = userLookup.getControlCenterUserInformation(authContext.getAuthenticationVariables().authenticationKey);
        } else {
            userFuture = userLookup.getUserInformation(authContext.getAuthenticationVariables().authenticationKey);
        }

        // First lookup the user information, then do secret comparison
        userFuture.thenComposeAsync(row -> {

            // No user record could be found for the realm key variable
            if (row == null) {
                resultFuture.complete(new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.UNKNOWN_KEY));
                throw PreallocatedException.INSTANCE;
            }

            // Ignored if already canceled
            if (authContext.getAsync().getStatus() == Async.Status.CANCELED) {
                resultFuture.complete(new DefaultAuthenticationResult<>(
                        authContext,
                        false,
                        AuthFailureReason.AUTHENTICATION_TIMED_OUT));
                throw PreallocatedException.INSTANCE;
            }

            final HashFunction function;
            final String algorithmName = row.getAlgorithm();
            try {
                // valueOf needs the stored algorithm name to equal an enum constant name exactly.
                // Any other name ends with reason OTHER.
                function = HashFunction.valueOf(algorithmName);
            } catch (final IllegalArgumentException e) {
                logger.error("SQL query for realm {} and authentication-key {} returned unknown algorithm {}, this is a configuration error.",
                        realm.getName(),
                        authContext.getAuthenticationVariables().authenticationKey.getValue(),
                        algorithmName);
                resultFuture.complete(new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.OTHER));
                throw PreallocatedException.INSTANCE;

            }

            // Only logs. It never changes the salt or iteration count passed to the hasher below.
            checkSalt(authContext.getAuthenticationVariables().authenticationKey, function, row.getSalt(), row.getIterations());

            // The decoded stored hash is kept in the context, where the next stage reads it back
            // for the comparison.
            authContext.getAuthenticationVariables().expectedSecret.setValue(Codec.decodeBase64(row.getPassword()));
            // The authorization variables are filled from the row before the secret is checked, so
            // they are set even when the comparison then fails.
            authContext.getAuthorizationVariables().authorizationKey.setValue(row.getUsername());
            authContext.getAuthorizationVariables().authorizationRoleKey.setValue(row.getMappingKey());

            return passwordHasher.hash(
                    authContext.getAuthenticationVariables().authenticationSecret.getValue(),
                    Codec.decodeBase64(row.getSalt()),
                    function,
                    row.getIterations());
        }, executor).thenAcceptAsync(hashedPassword -> {
            // MessageDigest.isEqual compares the whole arrays and returns false when the lengths
            // differ.
            final boolean equal = MessageDigest.isEqual(hashedPassword, authContext.getAuthenticationVariables().expectedSecret.getValue());
            if (equal) {
                resultFuture.complete(new DefaultAuthenticationResult<>(authContext, true, null));
            } else {
                resultFuture.complete(new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.WRONG_SECRET));
            }
        }, executor).exceptionally(e -> {
            // The stages above completed resultFuture before they threw PreallocatedException.
            if (e == PreallocatedException.INSTANCE) {
                return null;
            }

            // resultFuture is completed exceptionally only if no stage has already finished it, so
            // an early exit keeps its result whatever exception arrives here.
            if (!resultFuture.isDone()) {
                resultFuture.completeExceptionally(e);
            }
            return null;
        });
        return resultFuture;
    }

    /**
     * Only the PLAIN function is checked. Example: PLAIN with salt "ab" and 1000 iterations logs
     * both debug lines, while any other function logs nothing.
     */
    private void checkSalt(
            @NotNull final StringVariable key,
            @NotNull final HashFunction function,
            @NotNull final String salt,
            final int iterations) {
        if (function == HashFunction.PLAIN) {
            if (!salt.isEmpty()) {
                logger.debug("Got non empty salt for authentication-key {} and {} algorithm. Salt is ignored.",
                        key.getValue(),
                        function);
            }
            if (iterations != 0) {
                logger.debug(
                        "Got non 0 iteration count for authentication-key {} and {} algorithm. Iterations are ignored.",
                        key.getValue(),
                        function);
            }
        }
    }
}
