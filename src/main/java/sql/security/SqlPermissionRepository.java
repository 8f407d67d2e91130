/*
 * Loads the MQTT and Control Center permissions granted to a user and to that user's roles from
 * SQL tables, running each lookup on the given executor. Both public lookups run the role query
 * first and the user query second, and append both results into one immutable list; a failure in
 * either part is logged and drops only that part. The two private helpers guard the database the
 * same way: probe a cache, then try the shared read lock without waiting, then check that the pool
 * is open before querying. MQTT results are cached per role name and per username in separate
 * Guava caches, while Control Center results are never cached.
 */
package sql.security;

import lookup.StringVariable;

import app.security.lookup.PermissionLookup;
import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;
import convert.EnclosingSplitter;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.StatementConfiguration;
import org.apache.commons.dbutils.handlers.AbstractListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlPermissionRepository implements PermissionLookup {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(SqlPermissionRepository.class);

    /**
     * Both row handlers hold no fields, so one static instance of each serves every query of every
     * repository.
     */
    private static final @NotNull PermissionRowHandler permissionHandler = new PermissionRowHandler();
    private static final @NotNull ControlCenterPermissionRowHandler controlCenterPermissionHandler = new ControlCenterPermissionRowHandler();

    /**
     * Times each whole public lookup, including parts that failed, under a metric name suffixed
     * with the realm.
     */
    private final @NotNull Timer permissionTimer;
    /**
     * Marked once per role served from rolePermissionCache; misses are not recorded on this meter,
     * so it counts hits over time.
     */
    private final @NotNull Meter roleCacheHitMeter;
    /**
     * Marked once per MQTT user lookup served from userPermissionCache; Control Center lookups
     * never reach the mark because they pass no cache.
     */
    private final @NotNull Meter userCacheHitMeter;

    private final @NotNull String realm;

    private final @NotNull HikariDataSource dataSource;

    /**
     * Shared with other code; this class only ever tries the read lock, so its lookups never wait
     * for a writer.
     */
    private final @NotNull ReadWriteLock lock;

    private final @NotNull ExecutorService executor;

    /**
     * Keyed by the plain username; an empty list is cached too, so a user with no permission rows
     * is not queried again until the entry expires.
     */
    private final @NotNull Cache<String, List<MqttPermission>> userPermissionCache;

    /**
     * Keyed by one role name, not by the whole roles value, so users sharing a role reuse one
     * entry.
     */
    private final @NotNull Cache<String, List<MqttPermission>> rolePermissionCache;

    private final @NotNull QueryRunner queryRunner;

    /**
     * Breaks the roles value into the single role names that queryPermissionsForRoles loops over,
     * using the {{ and }} markers set in the constructor.
     */
    private final @NotNull EnclosingSplitter roleSplitter;

    public SqlPermissionRepository(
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
        // The timeout is truncated to whole seconds by toSeconds and the int cast, so for example
        // 1.5 s becomes 1.
        this.queryRunner =
                new QueryRunner(dataSource, new StatementConfiguration.Builder().queryTimeout((int) entity.getSqlQueryTimeout().toSeconds()).build());
        // Entries expire a fixed time after being written, not after last access, and the size
        // bound evicts entries once exceeded.
        this.userPermissionCache = CacheBuilder.newBuilder()
                .recordStats()
                .expireAfterWrite(entity.getUserPermissionCachingDuration())
                .maximumSize(entity.getUserPermissionCacheSize())
                .build();
        this.rolePermissionCache = CacheBuilder.newBuilder()
                .recordStats()
                .expireAfterWrite(entity.getRolePermissionCacheDuration())
                .maximumSize(entity.getRolePermissionCacheSize())
                .build();
        // MetricRegistry returns the existing timer or meter for a name, so repositories for the
        // same realm share these metrics.
        this.permissionTimer = metricRegistry.timer("com.hivemq.extensions.ese.sql.permission.time." + realm);
        this.roleCacheHitMeter = metricRegistry.meter("com.hivemq.extensions.ese.sql.permission.role.cache.hitrate." + realm);
        this.userCacheHitMeter = metricRegistry.meter("com.hivemq.extensions.ese.sql.permission.user.cache.hitrate." + realm);
        // Uses the same {{ and }} pair as the Enclosing in SqlUserRepository.
        this.roleSplitter = new EnclosingSplitter("{{", "}}", "sql-permission-repository");
    }

    @Override
    public @NotNull CompletableFuture<List<MqttPermission>> getMqttPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable roles) {

        // Both parts catch Exception, so an error in a query shows up as a log line and a shorter
        // list rather than as a failed future.
        return CompletableFuture.supplyAsync(() -> {
            try (final Timer.Context context = permissionTimer.time()) {
                // Role permissions are added first and user permissions after them, so the list
                // order follows that sequence.
                final ImmutableList.Builder<MqttPermission> permissions = ImmutableList.builder();
                try {
                    // Each row is labelled with the role name from r.name, matched by exact name
                    // for one role at a time.
                    permissions.addAll(queryPermissionsForRoles(
                            roles,
                            "SELECT " +
                                    "r.name, " +
                                    "p.topic, " +
                                    "p.publish_allowed, " +
                                    "p.subscribe_allowed, " +
                                    "p.qos_0_allowed, " +
                                    "p.qos_1_allowed, " +
                                    "p.qos_2_allowed, " +
                                    "p.retained_msgs_allowed, " +
                                    "p.shared_sub_allowed, " +
                                    "p.shared_group " +
                                    "FROM roles AS r " +
                                    "INNER JOIN role_permissions AS rp ON r.id = rp.role " +
                                    "INNER JOIN permissions AS p ON rp.permission = p.id " +
                                    "WHERE r.name = ?",
                            permissionHandler, rolePermissionCache));
                } catch (final Exception e) {
                    // Only logged; control goes on to the user query, so user permissions are
                    // still returned.
                    logger.error("An error occurred while querying permissions for role {} in realm {}.", roles.getValue(), realm, e);
                }
                try {
                    // The username is aliased to name so the same PermissionRowHandler reads the
                    // "name" column for role rows and user rows alike.
                    permissions.addAll(queryPermissionsForUser(
                            user,
                            "SELECT " +
                                    "u.username AS name, " +
                                    "p.topic, " +
                                    "p.publish_allowed, " +
                                    "p.subscribe_allowed, " +
                                    "p.qos_0_allowed, " +
                                    "p.qos_1_allowed, " +
                                    "p.qos_2_allowed, " +
                                    "p.retained_msgs_allowed, " +
                                    "p.shared_sub_allowed, " +
                                    "p.shared_group " +
                                    "FROM users AS u " +
                                    "INNER JOIN user_permissions AS up ON u.id = up.user_id " +
                                    "INNER JOIN permissions AS p ON up.permission = p.id " +
                                    "WHERE u.username = ?",
                            permissionHandler, userPermissionCache));
                } catch (final Exception e) {
                    logger.error("An error occurred while querying permissions for user {} in realm {}.", user.getValue(), realm, e);
                }
                return permissions.build();
            }
        }, executor);
    }

    /**
     * Same shape as getMqttPermissions, against the cc_ tables. Passing null as the cache makes
     * every call query the database and leaves both hit meters untouched.
     */
    @Override
    public @NotNull CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable roles) {

        return CompletableFuture.supplyAsync(() -> {
            try (final Timer.Context context = permissionTimer.time()) {
                final ImmutableList.Builder<ControlCenterPermission> permissions = ImmutableList.builder();
                try {
                    // Same role query shape, reading permission_string instead of the MQTT flags.
                    permissions.addAll(queryPermissionsForRoles(
                            roles,
                            "SELECT " + "r.name, p.permission_string " + "FROM cc_roles AS r " + "INNER JOIN cc_role_permissions AS rp ON r.id = rp.role " + "INNER JOIN cc_permissions AS p ON rp.permission = p.id " + "WHERE r.name = ?",
                            controlCenterPermissionHandler,
                            null));
                } catch (final Exception e) {
                    logger.error("An error occurred while querying control-center permissions for role {} in realm {}.", roles.getValue(), realm, e);
                }
                try {
                    permissions.addAll(queryPermissionsForUser(
                            user,
                            "SELECT " +
                                    "u.username AS name, p.permission_string " +
                                    "FROM cc_users AS u " +
                                    "INNER JOIN cc_user_permissions AS up ON u.id = up.user_id " +
                                    "INNER JOIN cc_permissions AS p ON up.permission = p.id " +
                                    "WHERE u.username = ?",
                            controlCenterPermissionHandler,
                            null));
                } catch (final Exception e) {
                    logger.error("An error occurred while querying control-center permissions for user {} in realm {}.", user.getValue(), realm, e);

                }
                return permissions.build();
            }
        }, executor);
    }

    /**
     * Queries or reads from the cache each role named in rolesKey and concatenates their
     * permissions in role order. Roles that cannot be read because the lock is busy or the pool is
     * closed are skipped without failing the call.
     */
    private <T> @NotNull List<T> queryPermissionsForRoles(
            final @NotNull StringVariable rolesKey,
            final @NotNull String query,
            final @NotNull AbstractListHandler<T> handler,
            final @Nullable Cache<String, List<T>> cache) throws SQLException {

        final @Nullable String value = rolesKey.getValue();
        // A null roles value yields an empty list before the lock or the database is touched.
        if (value == null) {
            return ImmutableList.of();
        }

        // Each name is handled separately, so a role listed twice is read twice and its
        // permissions appear twice in the result.
        final ImmutableList<String> enclosedRoles = roleSplitter.split(value);
        final ImmutableList.Builder<T> builder = ImmutableList.builder();
        for (final String role : enclosedRoles) {

            final List<T> permissions;
            if (cache != null) {
                permissions = cache.getIfPresent(role);
            } else {
                permissions = null;
            }
            // A cached empty list is not null, so a role with no permissions still counts as a
            // cache hit.
            if (permissions == null) {

                final Lock readLock = lock.readLock();
                // tryLock does not wait: while the write lock is held, this role is skipped and
                // left uncached, and the loop goes on with the next role.
                if (!readLock.tryLock()) {
                    logger.debug("Could not access permission information for role key {} in realm {}.",role, realm);
                    continue;
                }
                try {
                    // The continue still runs the finally block, so the read lock is released.
                    if (dataSource.isClosed()) {
                        logger.debug("Could not access permission information for role key {} in realm {}.", role, realm);
                        continue;
                    }
                    // An SQLException here leaves the method, and the permissions already gathered
                    // for earlier roles are discarded along with the builder.
                    final List<T> permissionEntities = queryRunner.query(query, handler, role);
                    // Only successful query results are cached; skipped and failed roles are tried
                    // again on the next call.
                    if (cache != null) {
                        cache.put(role, permissionEntities);
                    }
                    builder.addAll(permissionEntities);
                } finally {
                    readLock.unlock();
                }
            } else {
                roleCacheHitMeter.mark();
                builder.addAll(permissions);
            }
        }
        return builder.build();
    }

    /**
     * Single-username version of the role helper. A busy lock or closed pool returns an empty list
     * at once instead of skipping one role among several.
     */
    private <T> @NotNull List<T> queryPermissionsForUser(
            final @NotNull StringVariable userKey,
            final @NotNull String query,
            final @NotNull AbstractListHandler<T> handler,
            final @Nullable Cache<String, List<T>> userPermissionCache) throws SQLException {

        final @Nullable String username = userKey.getValue();
        // No username means no user permissions, without touching the lock or the database.
        if (username == null) {
            return ImmutableList.of();
        }

        final List<T> permissions;
        if (userPermissionCache != null) {
            permissions = userPermissionCache.getIfPresent(username);
        } else {
            permissions = null;
        }
        if (permissions == null) {
            final Lock readLock = lock.readLock();
            // Returns empty instead of waiting for a writer; nothing is cached, so the next call
            // queries again.
            if (!readLock.tryLock()) {
                logger.debug("Could not access permission information for user key {} in realm {}.", username, realm);
                return ImmutableList.of();
            }
            try {
                if (dataSource.isClosed()) {
                    logger.debug("Could not access permission information for user key {}  in realm {}.", username, realm);
                    return ImmutableList.of();
                }
                final List<T> result = queryRunner.query(query, handler, username);
                if (userPermissionCache != null) {
                    userPermissionCache.put(username, result);
                }
                return result;
            } finally {
                readLock.unlock();
            }
        }
        // Reached only on a cache hit, because the miss path returns from inside the try block.
        userCacheHitMeter.mark();
        return permissions;
    }

    private static class PermissionRowHandler extends AbstractListHandler<MqttPermission> {

        /**
         * getBoolean returns false for SQL NULL, so a missing flag denies that action;
         * shared_group stays null when the column is NULL.
         */
        protected @NotNull MqttPermission mapPermission(final @NotNull ResultSet rs) throws SQLException {
            final String roleName = rs.getString("name");
            final String topic = rs.getString("topic");
            final boolean publishAllowed = rs.getBoolean("publish_allowed");
            final boolean subscribeAllowed = rs.getBoolean("subscribe_allowed");
            final boolean qos0Allowed = rs.getBoolean("qos_0_allowed");
            final boolean qos1Allowed = rs.getBoolean("qos_1_allowed");
            final boolean qos2Allowed = rs.getBoolean("qos_2_allowed");
            final boolean retainedMsgsAllowed = rs.getBoolean("retained_msgs_allowed");
            final boolean sharedSubAllowed = rs.getBoolean("shared_sub_allowed");
            final String sharedGroup = rs.getString("shared_group");
            // The "name" column goes last as the role name; for user queries it holds the
            // username, because of the alias in the SELECT.
            return new MqttPermission(
                    topic,
                    publishAllowed,
                    subscribeAllowed,
                    qos0Allowed,
                    qos1Allowed,
                    qos2Allowed,
                    retainedMsgsAllowed,
                    sharedSubAllowed,
                    sharedGroup,
                    roleName);
        }

        @Override
        protected @NotNull MqttPermission handleRow(final @NotNull ResultSet rs) throws SQLException {
            return mapPermission(rs);
        }
    }

    /**
     * Maps a two-column row (name, permission_string) into a ControlCenterPermission labelled with
     * the role or user name.
     */
    private static class ControlCenterPermissionRowHandler extends AbstractListHandler<ControlCenterPermission> {

        protected @NotNull ControlCenterPermission mapControlCenterPermission(final @NotNull ResultSet rs) throws SQLException {
            final String roleName = rs.getString("name");
            final String permissionString = rs.getString("permission_string");
            return new ControlCenterPermission(permissionString, roleName);
        }

        @Override
        protected @NotNull ControlCenterPermission handleRow(final @NotNull ResultSet rs) throws SQLException {
            return mapControlCenterPermission(rs);
        }
    }
}
