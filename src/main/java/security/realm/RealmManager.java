package security.realm;

import ldap.LdapRealm;

import app.jdbc.DriverClassLoader;
import app.jwt.JwtRealmService;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import config.loader.ConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import security.realm.sql.SqlRealm;

/**
 * A manager implementation, to quickly provide access to all realms. Realms are accessed via
 * their configured {@link String name}.
 */
@Singleton
public class RealmManager {

    /**
     * Configuration whose realms and pipelines startRealms reads on every call.
     */
    @NotNull
    private final SecurityExtensionConfiguration configuration;
    @NotNull
    private final MetricRegistry metricRegistry;
    @NotNull
    private final ExecutorService executor;
    @NotNull
    private final DriverClassLoader dataSourceFactory;
    @NotNull
    private final RuntimeEntity runtimeEntity;

    /**
     * Realms keyed by configured name. A later realm with the same name replaces the earlier one,
     * and only the replacement is started and stopped.
     */
    @NotNull
    private final ConcurrentHashMap<String, Realm> realms;
    /**
     * Pipeline name to the names of the realms its authentication and authorization managers use.
     */
    @NotNull
    private final ConcurrentHashMap<String, Set<String>> pipelineRealmNames;

    @Inject
    public RealmManager(
            @NotNull final SecurityExtensionConfiguration configuration,
            @NotNull final MetricRegistry metricRegistry,
            @NotNull final ExecutorService executor,
            @NotNull final DriverClassLoader dataSourceFactory,
            @NotNull final RuntimeEntity runtimeEntity) {

        this.configuration = configuration;
        this.metricRegistry = metricRegistry;
        this.executor = executor;
        this.dataSourceFactory = dataSourceFactory;
        this.runtimeEntity = runtimeEntity;

        this.realms = new ConcurrentHashMap<>();
        this.pipelineRealmNames = new ConcurrentHashMap<>();
    }

    /**
     * A method to start all realms defined in the configuration.
     * When this method returns, all realms have finished starting.
     * Should no realm be able to start, a configuration
     * exception is thrown.
     */
    public void startRealms() {

        // First parse realms
        for (final RealmEntity realmEntity : configuration.getRealms()) {
            @Nullable final Realm realm;

            if (realmEntity instanceof SqlRealmEntity) {
                final SqlRealmEntity sqlRealmEntity = (SqlRealmEntity) realmEntity;
                realm = new SqlRealm(sqlRealmEntity, metricRegistry, executor, dataSourceFactory, runtimeEntity);
            } else if (realmEntity instanceof JwtRealmEntity) {
                final JwtRealmEntity jwtRealmEntity = (JwtRealmEntity) realmEntity;
                realm = new JwtRealmService(jwtRealmEntity, metricRegistry, runtimeEntity, executor);
            } else if (realmEntity instanceof LdapRealmEntity) {
                final LdapRealmEntity ldapRealmEntity = (LdapRealmEntity) realmEntity;
                realm = new LdapRealm(ldapRealmEntity, runtimeEntity, executor, metricRegistry);
            } else {
                realm = null;
            }

            // An unknown realm type aborts startRealms with a NullPointerException before any
            // realm is started. Realms parsed before it stay in the map.
            Preconditions.checkNotNull(realm, "An unsupported realm type was configured.");

            // Registered before any realm starts, so every configured realm is in the map even if
            // it later fails to start.
            realms.put(realmEntity.getName(), realm);
        }

        // After realms are parsed, tell each pipeline which realms it uses
        for (final PipelineEntity pipelineEntity : configuration.getPipelines()) {
            final AuthenticationManagerEntity authenticationEntity = pipelineEntity.getAuthenticationManager();

            // Every pipeline gets an entry, even one whose managers use no realm, so the get calls
            // below never return null.
            pipelineRealmNames.computeIfAbsent(pipelineEntity.getName(), key -> Sets.newConcurrentHashSet());

            if (authenticationEntity instanceof SqlAuthenticationManagerEntity) {
                pipelineRealmNames.get(pipelineEntity.getName())
                        .add(((SqlAuthenticationManagerEntity) authenticationEntity).getRealmEntity().getName());
            } else if (authenticationEntity instanceof JwtAuthenticationManagerEntity) {
                pipelineRealmNames.get(pipelineEntity.getName())
                        .add(((JwtAuthenticationManagerEntity) authenticationEntity).getRealmEntity().getName());
            } else if (authenticationEntity instanceof LdapAuthenticationManagerEntity) {
                pipelineRealmNames.get(pipelineEntity.getName())
                        .add(((LdapAuthenticationManagerEntity) authenticationEntity).getRealmEntity().getName());
            }

            // Only SQL authorization adds a realm here; other authorization types contribute no
            // realm name.
            final AuthorizationManagerEntity authorizationEntity = pipelineEntity.getAuthorizationManager();

            if (authorizationEntity instanceof SqlAuthorizationManagerEntity) {
                pipelineRealmNames.get(pipelineEntity.getName())
                        .add(((SqlAuthorizationManagerEntity) authorizationEntity).getRealmEntity().getName());
            }
        }

        // Then let each realm start, individually, and wait for each realm to start.
        final List<CompletableFuture<Void>> startFutures = new ArrayList<>();

        // Starts are all requested before any is awaited, so realms start concurrently on their
        // own executors.
        for (final Realm realm : realms.values()) {
            startFutures.add(realm.start());
        }

        // Block startup until all realms finished starting
        CompletableFuture.allOf(startFutures.toArray(new CompletableFuture[0])).join();

        // Disabled realms and realms whose data source could not be created finish starting but
        // report not running. One running realm is enough.
        boolean anyRunning = false;

        for (final Realm realm : realms.values()) {
            anyRunning |= realm.isRunning();
        }

        // For example, three realms with one running pass, and no configured realms pass too. If a
        // start future fails, the join above throws and this check is never reached.
        if (!realms.isEmpty() && !anyRunning) {
            throw new ConfigurationException("No realm could be started");
        }
    }

    /**
     * Tells all realms to stop (disconnect from their sources) and blocks
     * until all realms have stopped.
     */
    public void stopRealms() {
        // All stops are requested before any is awaited, so realms stop concurrently.
        final List<CompletableFuture<Void>> stopFutures = new ArrayList<>();

        for (final Realm realm : realms.values()) {
            stopFutures.add(realm.stop());
        }

        final CompletableFuture<Void> stopFuture = CompletableFuture.allOf(stopFutures.toArray(new CompletableFuture[0]));

        // Maps are cleared before waiting, so getRealm fails as soon as stopping begins, while
        // realms may still be closing.
        realms.clear();
        pipelineRealmNames.clear();

        // We don't use this future to hook anything, but rather to block until all stopping was done.
        stopFuture.join();
    }

    /**
     * This is just a shorthand method, to get access to realms registered in the file configuration.
     *
     * @param name The key to get a realm.
     * @return The realm registered for the key; a missing realm fails with an exception instead of returning null.
     */
    @NotNull
    public Realm getRealm(@NotNull final String name) {
        final Realm realm = realms.get(name);
        // An unknown name throws a NullPointerException rather than returning null.
        Preconditions.checkNotNull(realm, "No realm registered for " + "key " + name);
        return realm;
    }

    @NotNull
    public Set<String> getPipelineRealmNames(@NotNull final String pipelineName) {
        // An unknown pipeline gets an empty immutable set. A known pipeline returns the live
        // concurrent set, which stopRealms later empties.
        return pipelineRealmNames.getOrDefault(pipelineName, ImmutableSet.of());
    }
}
