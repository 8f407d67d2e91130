/*
 * Looks up a user's stored credentials and role names by username in either the MQTT or the
 * Control Center tables, and returns them asynchronously on the given executor. Both public
 * lookups pass their SQL to lookupUser, which checks one shared cache, then tries the shared read
 * lock without waiting, checks that the pool is open and calls queryUser. The class is its own row
 * handler: each row becomes a UserInformation, and queryUser merges the one-row-per-role results
 * into one user whose role names are joined with the {{ }} markers. Users that are not found are
 * cached as a marker object and reported as null.
 */
package sql.security;

import lookup.StringVariable;

import app.security.lookup.UserInformationLookup;
import app.security.model.UserInformation;
import convert.Enclosing;

import security.accesslog.MeteredCache;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.cache.CacheBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.StatementConfiguration;
import org.apache.commons.dbutils.handlers.AbstractListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending AbstractListHandler lets queryUser pass this instance to QueryRunner, which calls
 * handleRow once per result row.
 */
public class SqlUserRepository extends AbstractListHandler<UserInformation> implements UserInformationLookup {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(SqlUserRepository.class);

    // Cached in place of users that were not found, so repeated lookups skip the database
    private static final @NotNull UserInformation notAuthenticatedUser =
            new UserInformation(Integer.MIN_VALUE, "NOT_AUTHENTICATED", "", 0, "", "", "");

    private final @NotNull String realm;

    private final @NotNull HikariDataSource dataSource;

    /**
     * Shared with other code; only its read lock is tried here, and never waited for.
     */
    private final @NotNull ReadWriteLock lock;

    private final @NotNull ExecutorService executor;

    /**
     * Times each async lookup, cache hits included; the key check in lookupUser runs before the
     * timer starts.
     */
    private final @NotNull Timer authTimer;

    private final @NotNull QueryRunner queryRunner;

    private final @NotNull MeteredCache<String, UserInformation> userCache;

    private final @NotNull Enclosing roleEnclosing;

    public SqlUserRepository(
            final @NotNull String realm,
            final @NotNull HikariDataSource dataSource,
            final @NotNull ReadWriteLock lock,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ExecutorService executorService,
            final @NotNull RuntimeEntity entity) {

        this.realm = realm;
        this.dataSource = dataSource;
        this.lock = lock;
        this.executor = executorService;
        this.authTimer = metricRegistry.timer("com.hivemq.extensions.ese.sql.user.time." + realm);
        // This timeout comes from getEseTimeout and is truncated to whole seconds, for example 2.9
        // s becomes 2.
        this.queryRunner =
                new QueryRunner(dataSource, new StatementConfiguration.Builder().queryTimeout((int) entity.getEseTimeout().toSeconds()).build());
        // queryUser uses this to join the role names of all rows into one roles value.
        this.roleEnclosing = new Enclosing("{{", "}}", "sql-user-repository");

        // A single cache, keyed by query and name, holds both found users and the not-found marker.
        // Entries expire a fixed time after they are written.
        userCache = new MeteredCache<>(
                CacheBuilder.newBuilder()
                        .recordStats()
                        .maximumSize(entity.getAuthenticationCacheSize().intValue())
                        .expireAfterWrite(entity.getAuthenticationCacheTime())
                        .build(),
                metricRegistry.meter("com.hivemq.extensions.ese.sql.authentication.cache.hitrate." + realm));
    }

    @Override
    public @NotNull CompletableFuture<@Nullable UserInformation> getUserInformation(@NotNull StringVariable key) {
        // The LEFT JOIN keeps users without roles: a user with N roles gives N rows, and a user
        // with none gives one row whose name is null.
        return lookupUser(
                key,
                "SELECT u.id, u.username, u.password, u.password_salt, u.password_iterations, u.algorithm, r.name " +
                        "FROM users AS u " +
                        "LEFT JOIN " +
                        "    (SELECT " +
                        "user_roles.user_id, " +
                        "roles.name " +
                        "FROM user_roles " +
                        "INNER JOIN roles ON user_roles.role_id = roles.id) AS r ON u.id = r.user_id " +
                        "WHERE username = ?");
    }

    @Override
    public @NotNull CompletableFuture<@Nullable UserInformation> getControlCenterUserInformation(@NotNull StringVariable key) {
        // Same query shape as the MQTT lookup, against the cc_ users and roles tables.
        return lookupUser(
                key,
                "SELECT u.id, u.username, u.password, u.password_salt, u.password_iterations, u.algorithm, r.name " +
                        "FROM cc_users AS u " +
                        "LEFT JOIN " +
                        "    (SELECT " +
                        "cc_user_roles.user_id, " +
                        "cc_roles.name " +
                        "FROM cc_user_roles " +
                        "INNER JOIN cc_roles ON cc_user_roles.role_id = cc_roles.id) AS r ON u.id = r.user_id " +
                        "WHERE username = ?");
    }

    /**
     * Returns null for four different outcomes: user not found, lock busy, pool closed or query
     * error. Only the not-found outcome is cached.
     */
    private @NotNull CompletableFuture<@Nullable UserInformation> lookupUser(
            final @NotNull StringVariable key,
            final @NotNull String query) {
        final String value = key.getValue();
        // A null key value throws here, synchronously on the caller's thread, before any future is
        // created.
        Objects.requireNonNull(value, "AuthenticationKey must be set");
        // The MQTT and the Control Center lookups read different tables but share the cache, so the
        // query is part of the key.
        final String cacheKey = query.hashCode() + ":" + value;
        return CompletableFuture.supplyAsync(() -> {
            try (final Timer.Context context = authTimer.time()) {
                // Cache hits are served without the lock, so they keep working while a writer
                // holds it or the pool is closed.
                final Lock readLock = lock.readLock();
                final UserInformation cachedUser = userCache.get(cacheKey);
                if (cachedUser != null) {
                    // The not-found marker is turned back into null, so callers never see it.
                    return notAuthenticatedUser.equals(cachedUser) ? null : cachedUser;
                }
                // A busy lock yields null and nothing is cached, so the next call tries the
                // database again.
                if (!readLock.tryLock()) {
                    logger.debug("Could not access user information for username {} in realm {}.", key, realm);
                    return null;
                }
                try {
                    if (dataSource.isClosed()) {
                        logger.debug("Could not access user information for username {} in realm {}.", key, realm);
                        return null;
                    }
                    final Optional<UserInformation> optionalUser = queryUser(value, query);
                    if (optionalUser.isEmpty()) {
                        logger.debug("Could not find user information for username {} in realm {}.", key, realm);
                        // The marker takes the place of the missing user, so repeated lookups of
                        // the same name return null from the cache until the entry expires.
                        userCache.put(cacheKey, notAuthenticatedUser);
                        return null;
                    }
                    userCache.put(cacheKey, optionalUser.get());
                    return optionalUser.get();
                } finally {
                    readLock.unlock();
                }
            } catch (final Exception e) {
                // Query failures become a null result and are not cached.
                logger.error("An error occurred while querying user {} in realm {}.", key, realm, e);
            }
            return null;
        }, executor);
    }

    private @NotNull Optional<UserInformation> queryUser(
            final @NotNull String username,
            final @NotNull String query) throws SQLException {
        // For example, alice with roles admin and ops comes back as two rows holding the same
        // credentials, with mapping keys "admin" and "ops".
        final List<UserInformation> users = queryRunner.query(query, this, username);
        if (users.isEmpty()) {
            return Optional.empty();
        }
        final List<String> roles = new ArrayList<>();
        for (final UserInformation user : users) {
            // Any row whose username is not exactly the requested one rejects the whole lookup;
            // lookupUser then caches the not-found marker for it.
            if (!username.equals(user.getUsername())) {
                logger.error("More than one user is available in the database with the username {} in realm {}.", username, realm);
                return Optional.empty();
            }
            // A user without roles has one row whose role name is null; that adds no role.
            if (user.getMappingKey() != null) {
                roles.add(user.getMappingKey());
            }
        }
        // The credentials are taken from the first row only, and the merged role names are
        // attached to them.
        final UserInformation firstUser = users.get(0);
        final UserInformation user = new UserInformation(
                firstUser.getUserId(),
                firstUser.getUsername(),
                firstUser.getPassword(),
                firstUser.getIterations(),
                firstUser.getSalt(),
                firstUser.getAlgorithm(),
                roleEnclosing.encloseAll(roles));
        return Optional.of(user);
    }

    /**
     * The mapping key carries the single role name from that row's name column, or null when the
     * user has no role.
     */
    protected @NotNull UserInformation mapUser(final @NotNull ResultSet rs) throws SQLException {
        final int userId = rs.getInt("id");
        final String username = rs.getString("username");
        final String password = rs.getString("password");
        final String salt = rs.getString("password_salt");
        final int iterations = rs.getInt("password_iterations");
        final String algorithm = rs.getString("algorithm");
        final String roles = rs.getString("name");
        return new UserInformation(userId, username, password, iterations, salt, algorithm, roles);
    }

    @Override
    protected @NotNull UserInformation handleRow(final @NotNull ResultSet rs) throws SQLException {
        return mapUser(rs);
    }
}
