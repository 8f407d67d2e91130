/*
 * Runs a JWT realm's lifecycle. start and stop run on the given executor and set or clear the JWKS
 * source and, when introspection settings exist, an introspection client. The started flag reports
 * the outcome through isRunning. A disabled realm or a ProcessingException during setup leaves the
 * flag false. getJwkSetProvider and getIntrospectionClient need their field set by start and check
 * it for null first.
 */
package app.jwt;

import app.jwt.introspection.IntrospectionClient;
import security.realm.Realm;
import security.support.TrustStores;
import app.error.ProcessingException;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtRealmService implements Realm {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(JwtRealmService.class);

    private final @NotNull JwtRealmEntity realm;
    private final @NotNull MetricRegistry metrics;
    private final @NotNull RuntimeEntity runtime;
    private final @NotNull ExecutorService executor;
    private final @NotNull AtomicBoolean started = new AtomicBoolean(false);

    private @Nullable HttpsJwks jwks;
    private @Nullable IntrospectionClient introspectionClient;

    public JwtRealmService(final @NotNull JwtRealmEntity realm,
                           final @NotNull MetricRegistry metrics,
                           final @NotNull RuntimeEntity runtime,
                           final @NotNull ExecutorService executor) {
        this.realm = realm;
        this.metrics = metrics;
        this.runtime = runtime;
        this.executor = executor;

    }

    public @NotNull String getRealmName() {
        return realm.getName();
    }

    @Override
    public @NotNull CompletableFuture<Void> start() {
        // The returned future completes normally even when the realm is disabled or setup fails,
        // so callers learn the outcome only from isRunning.
        return CompletableFuture.supplyAsync(() -> {

            if (!realm.isEnabled()) {
                logger.warn("Realm {} is disabled and will not be started.", getRealmName());
                return null;
            }

            try {
                jwks = HttpsJwksFactory.createJwks(this.realm.getConfiguration());
                // The SSL context from the realm's trust store is needed only for introspection,
                // so it is built only when introspection settings exist.
                if(this.realm.getConfiguration().getIntrospection() != null) {
                    final var sslContext = TrustStores.createSslContext(this.realm.getConfiguration().getTrustStore());
                    introspectionClient = new IntrospectionClient(sslContext, this.realm.getConfiguration(), metrics, getRealmName(), executor, runtime);
                }
                started.set(true);
            } catch (final ProcessingException e) {
                // The warning carries only the message; the cause goes to the debug log.
                logger.warn("Realm {} could not started due to \"{}\", depending mangers will not work.", getRealmName(), e.getMessage());
                logger.debug("Realm {} could not started due to \"{}\", depending mangers will not work. Original exception: ", getRealmName(), e.getMessage(), e.getCause());
            }
            return null;
        }, executor);
    }

    @Override
    public @NotNull CompletableFuture<Void> stop() {
        return CompletableFuture.supplyAsync(() -> {
            // Stopping drops both clients, so the getters below fail their null checks until start
            // runs again.
            jwks = null;
            introspectionClient = null;
            started.set(false);
            return null;
        }, executor);
    }

    @NotNull
    public Provider<JsonWebKeySet> getJwkSetProvider() {
        // Fails at once with NullPointerException if start has not set jwks.
        Preconditions.checkNotNull(jwks);
        return () -> {
            try {
                // Each call of the provider gets keys through HttpsJwks, which caches them for the
                // configured duration, and wraps them in a new set.
                return new JsonWebKeySet(jwks.getJsonWebKeys());
            } catch (final JoseException | IOException e) {
                logger.warn("Could not fetch JWK set for realm {}.", realm.getName());
                if (logger.isDebugEnabled())
                    logger.debug("Could not fetch JWK set for realm {}. Original exception: ", realm.getName(), e);
                // A fetch failure gives an empty key set rather than an exception, so no key can
                // be found in it.
                return new JsonWebKeySet(ImmutableList.of());
            }
        };
    }

    public @NotNull IntrospectionClient getIntrospectionClient() {
        // Throws NullPointerException when no introspection settings were present at start or the
        // realm is stopped.
        Preconditions.checkNotNull(introspectionClient);
        return introspectionClient;
    }

    @Override
    public boolean isRunning() {
        return started.get();
    }
}
