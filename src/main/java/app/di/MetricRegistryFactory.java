/*
 * Supplies the MetricRegistry binding from the module's metricRegistry method. get forwards the
 * stored module to the static provideMetricRegistry, which throws on a null result rather than
 * returning it.
 */
package app.di;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MetricRegistryFactory implements Factory<MetricRegistry> {
  private final ExtensionServicesModule module;

  public MetricRegistryFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public MetricRegistry get() {
    return provideMetricRegistry(module);
  }

  public static MetricRegistryFactory create(ExtensionServicesModule module) {
    return new MetricRegistryFactory(module);
  }

  public static MetricRegistry provideMetricRegistry(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.metricRegistry(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
