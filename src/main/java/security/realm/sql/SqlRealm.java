/*
 * Wraps a pooled JDBC data source for one configured SQL realm and hands out user and permission
 * lookups backed by it. start and stop both run on the shared executor and, while holding the
 * write lock, create or close the data source together with its two repositories, setting the
 * running flag to match. Both return early when there is nothing to do, so repeated calls are
 * harmless. The same lock instance is passed to both repositories. The getters take no lock; they
 * read the flag and the field and return lookups that answer null while the realm is not running.
 */
package security.realm.sql;

import sql.security.SqlPermissionRepository;
import sql.security.SqlUserRepository;

import app.jdbc.DriverClassLoader;
import app.security.lookup.PermissionLookup;
import app.security.lookup.UserInformationLookup;
import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;
import app.security.model.UserInformation;
import lookup.StringVariable;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.realm.Realm;

public class SqlRealm implements Realm {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(SqlRealm.class);

    @NotNull
    private final SqlRealmEntity entity;
    @NotNull
    private final MetricRegistry metricRegistry;
    @NotNull
    private final ExecutorService executor;
    @NotNull
    private final DriverClassLoader dataSourceFactory;
    @NotNull
    private final RuntimeEntity runtimeEntity;

    /**
     * Held for writing during start and stop while the data source and repository fields change;
     * the same instance is given to both repositories.
     */
    @NotNull
    private final ReadWriteLock lock;
    /**
     * Becomes true only after both repositories are assigned and false when stop clears them;
     * isRunning and the getters read it without the lock.
     */
    @NotNull
    private final AtomicBoolean running;
    /**
     * Not volatile because it is read and written only inside start and stop under the write lock.
     */
    @Nullable
    private HikariDataSource dataSource;
    /**
     * Volatile so the getters, which take no lock, see the assignments made by start and stop.
     */
    @Nullable
    private volatile SqlUserRepository userRepository;
    @Nullable
    private volatile SqlPermissionRepository permissionRepository;

    public SqlRealm(
            @NotNull final SqlRealmEntity entity,
            @NotNull final MetricRegistry metricRegistry,
            @NotNull final ExecutorService executor,
            @NotNull final DriverClassLoader dataSourceFactory,
            @NotNull final RuntimeEntity runtimeEntity) {

        this.entity = entity;
        this.metricRegistry = metricRegistry;
        this.executor = executor;
        this.dataSourceFactory = dataSourceFactory;
        this.runtimeEntity = runtimeEntity;

        this.lock = new ReentrantReadWriteLock();
        this.running = new AtomicBoolean(false);
    }

    @NotNull
    public String getName() {
        return entity.getName();
    }

    @NotNull
    @Override
    public CompletableFuture<Void> start() {
        return CompletableFuture.supplyAsync(() -> {

            // A disabled realm completes the future without creating anything, so running stays
            // false and RealmManager counts it as not started.
            if (!entity.isEnabled()) {
                logger.warn("Realm {} is disabled and will not be started.", getName());
                return null;
            }

            final Lock writeLock = lock.writeLock();

            try {
                writeLock.lock();

                // A second start after a successful one finds the data source set and returns
                // without building new repositories.
                if (dataSource != null) {
                    return null;
                }

                // A null result leaves dataSource null, so running stays false and a later start
                // call will try again.
                dataSource = dataSourceFactory.createDataSource(entity);

                if (dataSource == null) {
                    logger.warn("Could not create datasource for realm {}", getName());
                    return null;
                }

                userRepository = new SqlUserRepository(entity.getName(), dataSource, lock, metricRegistry,
                        executor, runtimeEntity);
                permissionRepository = new SqlPermissionRepository(entity.getName(), dataSource, lock, metricRegistry,
                        executor, runtimeEntity);

                // Raised last, after both repositories exist; the getters still null-check the
                // field, so the order of these writes is not their only guard.
                running.set(true);

                return null;
            } finally {
                writeLock.unlock();
            }
        }, executor);
    }

    @NotNull
    @Override
    public CompletableFuture<Void> stop() {
        return CompletableFuture.supplyAsync(() -> {
            final Lock writeLock = lock.writeLock();

            try {
                writeLock.lock();

                // Stopping a realm that never started, was disabled or is already stopped finds no
                // data source and just completes.
                if (dataSource == null) {
                    return null;
                }

                // The pool is closed and all three fields cleared under the write lock, so getter
                // calls made afterwards get the fallbacks.
                dataSource.close();
                dataSource = null;
                userRepository = null;
                permissionRepository = null;

                running.set(false);

                return null;
            } finally {
                writeLock.unlock();
            }
        }, executor);
    }

    @NotNull
    public UserInformationLookup getUserRepository() {

        // The flag and the field are read without the lock. The field is read once, so a concurrent
        // stop that has already cleared it gets the fallback too.
        final SqlUserRepository repository = userRepository;
        // Either a false flag or a null field alone is enough to return the fallback.
        if (!running.get() || repository == null) {
            logger.warn("Tried to use UserRepository of non running SQLRealm {}, all authentication will fail until " +
                    "Realm is running.", entity.getName());
            // Fallback that answers every lookup with null while the realm is not running
            return new UserInformationLookup() {
                @Override
                @NotNull
                public CompletableFuture<@Nullable UserInformation> getUserInformation(@NotNull final StringVariable username) {
                    return CompletableFuture.completedFuture(null);
                }

                @Override
                @NotNull
                public CompletableFuture<@Nullable UserInformation> getControlCenterUserInformation(@NotNull final StringVariable username) {
                    return CompletableFuture.completedFuture(null);
                }
            };
        }

        return repository;
    }

    @NotNull
    public PermissionLookup getPermissionRepository() {

        // Read once into a local, as in getUserRepository, so the null check and the returned
        // object are the same reference.
        final SqlPermissionRepository repository = permissionRepository;
        if (!running.get() || repository == null) {
            logger.warn("Tried to use PermissionRepository of non running SQLRealm {}, all authorization will fail " +
                    "until Realm is running.", entity.getName());
            // Fallback that answers every lookup with null while the realm is not running
            return new PermissionLookup() {
                @Override
                @NotNull
                public CompletableFuture<List<MqttPermission>> getMqttPermissions(
                        @NotNull final StringVariable user, @NotNull final StringVariable roles) {
                    // Completes with null rather than an empty list, so callers receive no list at
                    // all.
                    return CompletableFuture.completedFuture(null);
                }

                @Override
                @NotNull
                public CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
                        @NotNull final StringVariable user, @NotNull final StringVariable roles) {
                    return CompletableFuture.completedFuture(null);
                }
            };
        }

        return repository;
    }

    @Override
    public boolean isRunning() {
        // True only between a start that created the data source and the next stop; false for
        // disabled realms or when creation returned null.
        return running.get();
    }
}
