package ldap;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapConfigurationEntity.TlsType;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapServer;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapSimpleBindEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;

import java.time.Duration;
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
import security.support.DnBuilder;
import security.support.TrustStores;

/**
 * Realm backed by a pool of LDAP connections bound as the realm's simple-bind entry. start and stop
 * change the pool and repositories under the write lock; the repositories and bind use the read
 * lock. The running flag is atomic and read without the lock.
 */
public class LdapRealm implements Realm {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(LdapRealm.class);

    @NotNull
    private final LdapRealmEntity entity;
    @NotNull
    private final RuntimeEntity runtimeEntity;
    @NotNull
    private final ExecutorService executor;
    @NotNull
    private final MetricRegistry metricRegistry;

    @NotNull
    private final ReadWriteLock lock;
    @NotNull
    private final AtomicBoolean running;
    @Nullable
    private LDAPConnectionPool pool;
    @Nullable
    private UserRepository userRepository;
    @Nullable
    private PermissionRepository permissionRepository;

    public LdapRealm(
            @NotNull final LdapRealmEntity entity,
            @NotNull final RuntimeEntity runtimeEntity,
            @NotNull final ExecutorService executor,
            @NotNull final MetricRegistry metricRegistry) {

        this.entity = entity;
        this.runtimeEntity = runtimeEntity;
        this.executor = executor;
        this.metricRegistry = metricRegistry;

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

            // A disabled realm completes its start normally but stays not running, so RealmManager
            // counts it as not started.
            if (!entity.isEnabled()) {
                logger.warn("Realm {} is disabled and will not be started.", getName());
                return null;
            }

            final Lock writeLock = lock.writeLock();

            try {
                writeLock.lock();

                // Repeated start calls are no-ops while a pool exists.
                if (pool != null) {
                    return null;
                }

                // A realm that cannot connect completes the start normally with running false. A
                // later start tries again, since the field stays null.
                try {
                    pool = createPool(entity.getConfiguration());
                } catch (final Exception e) {
                    logger.warn("Could not connect realm {} to its LDAP servers: {}", getName(), e.getMessage());
                    return null;
                }

                userRepository = new UserRepository(entity.getConfiguration().getBaseDn(), pool, lock.readLock(),
                        executor, metricRegistry, this, runtimeEntity);
                permissionRepository = new PermissionRepository(pool, lock.readLock(), executor, metricRegistry,
                        this, runtimeEntity);

                // Set only after both repositories are assigned.
                running.set(true);

                return null;
            } finally {
                writeLock.unlock();
            }
        }, executor);
    }

    /**
     * Connects to the configured servers in failover order: plain, over TLS, or plain upgraded by
     * StartTLS, TLS trusting the configured trust store. Each connection binds as the simple-bind
     * entry, whose DN is its rdns followed by the base DN.
     */
    @NotNull
    private LDAPConnectionPool createPool(@NotNull final LdapConfigurationEntity configuration) throws LDAPException {
        final List<LdapServer> servers = configuration.getServers();
        final LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setResponseTimeoutMillis(runtimeEntity.getLdapQueryTimeout().toMillis());
        final FailoverServerSet serverSet = new FailoverServerSet(
                servers.stream().map(LdapServer::getHost).toArray(String[]::new),
                servers.stream().mapToInt(LdapServer::getPort).toArray(),
                configuration.getTls() == TlsType.TLS ? TrustStores.createSocketFactory(configuration.getTrustStore()) : null,
                options);

        final LdapSimpleBindEntity simpleBind = configuration.getSimpleBindEntity();
        final SimpleBindRequest bindRequest = new SimpleBindRequest(
                DnBuilder.buildDn(new DN(simpleBind.getRdns()), new DN(configuration.getBaseDn())),
                simpleBind.getUserPassword());

        final LDAPConnectionPool connectionPool = new LDAPConnectionPool(serverSet, bindRequest, 1,
                runtimeEntity.getLdapThreadPoolSize(),
                configuration.getTls() == TlsType.START_TLS
                        ? new StartTLSPostConnectProcessor(TrustStores.createSslContext(configuration.getTrustStore()))
                        : null);

        // Connections older than the lifetime are closed when released or at the next cleanup; no
        // lifetime keeps them open.
        final Duration lifetime = runtimeEntity.getLdapConnectionLifetime();
        if (lifetime != null) {
            connectionPool.setMaxConnectionAgeMillis(lifetime.toMillis());
        }
        connectionPool.setHealthCheckIntervalMillis(runtimeEntity.getLdapConnectionCleanup().toMillis());
        return connectionPool;
    }

    @NotNull
    @Override
    public CompletableFuture<Void> stop() {
        return CompletableFuture.supplyAsync(() -> {
            final Lock writeLock = lock.writeLock();

            try {
                writeLock.lock();

                // Stopping a realm that never started or is already stopped is a no-op.
                if (pool == null) {
                    return null;
                }

                pool.close();
                // Fields are cleared so a later start builds a new pool and new repositories.
                pool = null;
                userRepository = null;
                permissionRepository = null;

                running.set(false);

                return null;
            } finally {
                writeLock.unlock();
            }
        }, executor);
    }

    /**
     * Checks the secret of the entry at the DN by a bind on a pooled connection, which is bound as
     * the simple-bind entry again afterwards. A busy or stopped realm, a wrong or empty secret and
     * any failure give false.
     */
    public boolean bind(@NotNull final String dn, @NotNull final byte[] secret) {
        final Lock readLock = lock.readLock();
        if (!readLock.tryLock()) {
            return false;
        }
        try {
            if (pool == null) {
                return false;
            }
            pool.bindAndRevertAuthentication(new SimpleBindRequest(dn, secret));
            return true;
        } catch (final LDAPException e) {
            logger.debug("Bind as \"{}\" in realm {} failed: {}", dn, getName(), e.getMessage());
            return false;
        } finally {
            readLock.unlock();
        }
    }

    @NotNull
    public UserRepository getUserRepository() {
        Preconditions.checkNotNull(userRepository, "Realm %s must be started before the UserRepository is accessed.",
                entity.getName());
        return userRepository;
    }

    @NotNull
    public PermissionRepository getPermissionRepository() {
        Preconditions.checkNotNull(permissionRepository, "Realm %s must be started before the PermissionRepository " +
                "is accessed.", entity.getName());
        return permissionRepository;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }
}
