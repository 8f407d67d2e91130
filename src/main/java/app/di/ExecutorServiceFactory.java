/*
 * Supplies the ExecutorService binding by calling extensionExecutorService on the held module. get
 * and the static provideExecutorService take the same path, and a null from the module throws an
 * exception with a fixed message instead of being returned.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ExecutorServiceFactory implements Factory<ExecutorService> {
  private final ExtensionServicesModule module;

  public ExecutorServiceFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public ExecutorService get() {
    return provideExecutorService(module);
  }

  public static ExecutorServiceFactory create(ExtensionServicesModule module) {
    return new ExecutorServiceFactory(module);
  }

  public static ExecutorService provideExecutorService(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.extensionExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
