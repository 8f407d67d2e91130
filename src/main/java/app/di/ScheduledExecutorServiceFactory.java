/*
 * Supplies the ScheduledExecutorService binding through the module's scheduledExecutorService
 * method. That method uses the same extension executor accessor as the ExecutorService binding,
 * and get and the static method share one path that throws on a null result.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ScheduledExecutorServiceFactory implements Factory<ScheduledExecutorService> {
  private final ExtensionServicesModule module;

  public ScheduledExecutorServiceFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {
    return provideScheduledExecutorService(module);
  }

  // Only wraps the module, and nothing is fetched until get is called.
  public static ScheduledExecutorServiceFactory create(ExtensionServicesModule module) {
    return new ScheduledExecutorServiceFactory(module);
  }

  public static ScheduledExecutorService provideScheduledExecutorService(
      ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.scheduledExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
