/*
 * Supplies AccessLogManager instances from two providers: a metric registry provider and a file
 * provider that gives the broker home directory.
 */
package security.accesslog;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AccessLogManagerFactory implements Factory<AccessLogManager> {
  private final Provider<MetricRegistry> metricRegistryProvider;

  private final Provider<File> fileProvider;

  public AccessLogManagerFactory(Provider<MetricRegistry> metricRegistryProvider,
      Provider<File> fileProvider) {
    this.metricRegistryProvider = metricRegistryProvider;
    this.fileProvider = fileProvider;
  }

  // Reads both providers on each call and builds a new manager. create wraps providers in a
  // factory, and newInstance skips providers entirely.
  @Override
  public AccessLogManager get() {
    return newInstance(metricRegistryProvider.get(), fileProvider.get());
  }

  public static AccessLogManagerFactory create(Provider<MetricRegistry> metricRegistryProvider,
      Provider<File> fileProvider) {
    return new AccessLogManagerFactory(metricRegistryProvider, fileProvider);
  }

  public static AccessLogManager newInstance(MetricRegistry metricRegistry, File hivemqHome) {
    return new AccessLogManager(metricRegistry, hivemqHome);
  }
}
