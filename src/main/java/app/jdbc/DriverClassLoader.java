/*
 * Holds one class loader that adds each file ending in .jar from the extension's drivers/jdbc
 * directory and builds HikariCP pools for SQL realms with it. createDataSource first calls
 * loadDrivers, then makes this loader the thread's context class loader while it fills a
 * HikariConfig from the realm's settings, with JdbcUrls supplying the URL and the driver class.
 * Afterwards it restores the previous context loader. The set of loaded paths is kept across
 * calls, so each jar is added only once however often data sources are created.
 */
package app.jdbc;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DriverClassLoader extends URLClassLoader {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(DriverClassLoader.class);

    private final @NotNull File extensionHome;
    private final @NotNull MetricRegistry metrics;
    private final @NotNull RuntimeEntity runtime;

    /**
     * Absolute paths of jars already passed to addURL, checked so that repeated loadDrivers calls
     * never add the same jar twice.
     */
    private final @NotNull Set<String> loadedDriverPaths = Sets.newConcurrentHashSet();

    @Inject
    public DriverClassLoader(final @Named("isolated-extension-classloader") @NotNull ClassLoader parent,
                             final @Named("extension-home") @NotNull File extensionHome,
                             final @NotNull MetricRegistry metricRegistry,
                             final @NotNull RuntimeEntity runtime) {
        // Starts with no URLs, so jars are added only by loadDrivers; the named isolated loader is
        // the parent for delegation.
        super(new URL[0], parent);
        this.extensionHome = extensionHome;
        this.metrics = metricRegistry;
        this.runtime = runtime;
    }

    public synchronized void loadDrivers() {
        final var driverDir = new File(extensionHome, "/drivers/jdbc");
        // listFiles returns null when the directory is missing or unreadable. The filter is
        // case-sensitive, so a name ending in .JAR is skipped.
        final var driverFiles = driverDir.listFiles((dir, name) -> name.endsWith(".jar"));

        if (driverFiles == null) {
            logger.error("Could not access Jdbc Driver Directory at {}. ESE will not be able to connect to SQL Realms.", driverDir.getAbsolutePath());
            return;
        }

        for (final var driverFile : driverFiles) {
            final var driverJarPath = driverFile.getAbsolutePath();

            // A path is recorded only after addURL succeeds, so a jar whose URL could not be
            // formed is tried again on the next call.
            if (!loadedDriverPaths.contains(driverJarPath)) {
                try {
                    addURL(driverFile.toURI().toURL());
                    logger.debug("Loaded driver jar in {}", driverJarPath);
                    loadedDriverPaths.add(driverJarPath);
                } catch (final MalformedURLException e) {
                    logger.error("Could not load add {} to classloader, realms needing the contained Jdbc driver will not be accessible.", driverJarPath, e);
                }
            }
        }
    }

    public @Nullable HikariDataSource createDataSource(final @NotNull SqlRealmEntity sqlRealm) {
        // Rescanning on every call picks up jars put into the directory since the last data source
        // was made.
        loadDrivers();
        final var before = Thread.currentThread().getContextClassLoader();
        try {
            // Set so that driver lookups through the thread context class loader reach the added
            // jars.
            Thread.currentThread().setContextClassLoader(this);

            final var configuration = sqlRealm.getConfiguration();

            final var hikariConfig = new HikariConfig();
            hikariConfig.setMetricRegistry(metrics);
            hikariConfig.setJdbcUrl(JdbcUrls.buildJdbcUrl(configuration));
            hikariConfig.setPassword(configuration.getDbPassword());
            hikariConfig.setUsername(configuration.getDbUsername());
            hikariConfig.setMaximumPoolSize(runtime.getSqlThreadPoolSize());
            // Example: db type POSTGRES and realm name main give the pool name
            // com.hivemq.extensions.ese.postgres.main.
            hikariConfig.setPoolName("com.hivemq.extensions.ese." + configuration.getDbType().name().toLowerCase() + "." + sqlRealm.getName());
            hikariConfig.setDriverClassName(JdbcUrls.driverClassName(configuration));

            return new HikariDataSource(hikariConfig);
        } catch (final Exception e) {
            logger.error("Could not instantiate hikari connection {}.", JdbcUrls.buildJdbcUrl(sqlRealm.getConfiguration()), e);
            // Any failure, such as a driver class that cannot be loaded, gives null instead of an
            // exception, so callers must check the result.
            return null;
        } finally {

            // Restored on every path, so the calling thread never keeps this loader after the
            // method returns.
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
