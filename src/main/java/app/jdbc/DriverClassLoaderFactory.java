/*
 * Supplies DriverClassLoader instances for dependency injection. The four providers are stored at
 * construction and read on each get(). Their values go unchanged to the DriverClassLoader
 * constructor through newInstance. create is a static shortcut for the constructor, and
 * newInstance builds a loader from ready values without any providers.
 */
package app.jdbc;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

public final class DriverClassLoaderFactory implements Factory<DriverClassLoader> {
  private final Provider<ClassLoader> classLoaderProvider;

  private final Provider<File> extensionHomeProvider;

  private final Provider<MetricRegistry> metricsProvider;

  private final Provider<RuntimeEntity> runtimeProvider;

  public DriverClassLoaderFactory(
      Provider<ClassLoader> classLoaderProvider,
      Provider<File> extensionHomeProvider,
      Provider<MetricRegistry> metricsProvider,
      Provider<RuntimeEntity> runtimeProvider) {
    this.classLoaderProvider = classLoaderProvider;
    this.extensionHomeProvider = extensionHomeProvider;
    this.metricsProvider = metricsProvider;
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public DriverClassLoader get() {
    // Each call asks every provider again and builds a new loader; whether one instance is shared
    // depends on how the caller scopes it, not on this method.
    return newInstance(classLoaderProvider.get(), extensionHomeProvider.get(), metricsProvider.get(), runtimeProvider.get());
  }

  public static DriverClassLoaderFactory create(
      Provider<ClassLoader> classLoaderProvider,
      Provider<File> extensionHomeProvider,
      Provider<MetricRegistry> metricsProvider,
      Provider<RuntimeEntity> runtimeProvider) {
    return new DriverClassLoaderFactory(classLoaderProvider, extensionHomeProvider, metricsProvider, runtimeProvider);
  }

  public static DriverClassLoader newInstance(
      ClassLoader parent,
      File extensionHome,
      MetricRegistry metricRegistry,
      RuntimeEntity runtime) {
    return new DriverClassLoader(parent, extensionHome, metricRegistry, runtime);
  }
}
