/*
 * Keeps one authentication manager per pipeline name and hands them out by that name. configure
 * walks the configured pipelines and picks a manager class from the type of each pipeline's
 * authentication-manager entity. For managers that need a realm, it looks up the named realm in
 * the RealmManager and casts it to the realm type that manager needs, then stores the manager in a
 * concurrent map. getAuthenticationManager only reads that map, so it must be called after
 * configure has put the requested pipeline name in it. The injected hashing strategy, executor,
 * parser, expirer, mapper and metrics are passed unchanged into the managers it builds.
 */
package app.auth;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.AllowAllAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.crypto.HashingStrategy;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import app.jwt.JwtRealmService;
import app.jwt2.JwtAuthenticationManager;
import app.jwt2.JwtParser;

import config.AbstractAuthContext;

import ldap.LdapRealm;
import ldap2.LdapAuthenticationManager;
import passthrough.AcceptAllAuthenticationManager;
import sql.SqlAuthenticationManager;

import security.realm.RealmManager;
import security.realm.sql.SqlRealm;
import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthManagerRegistry {

    /**
     * Keyed by pipeline name; ConcurrentHashMap lets lookups run while configure is writing, and
     * it rejects null keys and values.
     */
    private final @NotNull ConcurrentHashMap<String, AuthenticationManager<?>> managers = new ConcurrentHashMap<>();

    private final @NotNull RealmManager realmManager;
    private final @NotNull HashingStrategy hashingStrategy;
    private final @NotNull ExecutorService executor;

    private final @NotNull JwtParser jwtParser;
    private final @NotNull AuthenticationExpirer expirer;
    private final @NotNull ObjectMapper objectMapper;
    private final @NotNull MetricRegistry metrics;

    @Inject
    AuthManagerRegistry(
            final @NotNull RealmManager realmManager,
            final @NotNull HashingStrategy hashingStrategy,
            final @NotNull ExecutorService executor,
            final @NotNull JwtParser jwtParser,
            final @NotNull AuthenticationExpirer expirer,
            final @NotNull ObjectMapper objectMapper,
            final @NotNull MetricRegistry metrics) {
        this.realmManager = realmManager;
        this.hashingStrategy = hashingStrategy;
        this.executor = executor;

        this.jwtParser = jwtParser;
        this.expirer = expirer;
        this.objectMapper = objectMapper;
        this.metrics = metrics;
    }

    /**
     * The cast is unchecked, so the caller's choice of V is not verified against the stored
     * manager; a name not in the map makes checkNotNull throw NullPointerException with the given
     * message.
     */
    @SuppressWarnings("unchecked")
    public <V extends AbstractAuthContext & AuthenticationVariablesSource & AuthorizationVariablesSource> @NotNull AuthenticationManager<V> getAuthenticationManager(
            final @NotNull String managerName) {
        final AuthenticationManager<V> authenticatorManager =
                (AuthenticationManager<V>) managers.get(managerName);
        Preconditions.checkNotNull(
                authenticatorManager, "Only registered AuthenticationManagers can be accessed.");
        return authenticatorManager;
    }

    /**
     * Entries are only added or replaced: a second pipeline with the same name overwrites the
     * first, and names from an earlier call stay in the map. All work runs on the calling thread
     * and the returned future is already complete.
     */
    @SuppressWarnings("unchecked")
    public @NotNull CompletableFuture<Void> configure(
            final @NotNull SecurityExtensionConfiguration configuration) {
        for (final PipelineEntity pipeline : configuration.getPipelines()) {
            final AuthenticationManagerEntity authenticationManager = pipeline.getAuthenticationManager();

            final AuthenticationManager<?> manager;
            if (authenticationManager instanceof SqlAuthenticationManagerEntity) {
                // The realm named in the entity must be a SqlRealm; any other realm type makes the
                // cast throw ClassCastException.
                final SqlRealm sqlRealm = (SqlRealm) realmManager.getRealm(
                        ((SqlAuthenticationManagerEntity) authenticationManager).getRealmEntity().getName());
                manager = new SqlAuthenticationManager<>(sqlRealm, hashingStrategy, executor);
            } else if (authenticationManager instanceof JwtAuthenticationManagerEntity) {
                final JwtAuthenticationManagerEntity auth = (JwtAuthenticationManagerEntity) authenticationManager;
                // As with the SQL branch, the named realm must be a JwtRealmService, and the LDAP
                // branch below likewise needs an LdapRealm, or the cast throws ClassCastException.
                final JwtRealmService jwtRealmService = (JwtRealmService) realmManager.getRealm(auth.getRealmEntity().getName());
                manager = new JwtAuthenticationManager<>(jwtRealmService, auth.getValidation(), jwtParser, expirer, objectMapper, metrics, executor);
            } else if (authenticationManager instanceof LdapAuthenticationManagerEntity) {
                final LdapAuthenticationManagerEntity auth = (LdapAuthenticationManagerEntity) authenticationManager;
                final LdapRealm ldapRealm = (LdapRealm) realmManager.getRealm(auth.getRealmEntity().getName());
                manager = new LdapAuthenticationManager<>(auth, ldapRealm, metrics, executor);
            } else if (authenticationManager instanceof AllowAllAuthenticationManagerEntity) {
                // This manager needs no realm or other collaborator.
                manager = new AcceptAllAuthenticationManager<>();
            } else {
                // An entity of any other type fails this assertion when assertions are enabled;
                // with them disabled, manager is null and the put below throws
                // NullPointerException.
                assert false;
                manager = null;
            }
            // The pipeline name, not the realm name, is the key that getAuthenticationManager is
            // later called with.
            managers.put(pipeline.getName(), manager);
        }
        return CompletableFuture.completedFuture(null);
    }
}
