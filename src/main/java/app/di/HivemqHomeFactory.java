/*
 * Hands out the broker home folder by calling provideHivemqHome on the held module. That method
 * returns the folder resolved in the module's constructor, and a null value makes the call throw.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HivemqHomeFactory implements Factory<File> {
  private final ExtensionServicesModule module;

  public HivemqHomeFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public File get() {
    return provideHivemqHome(module);
  }

  public static HivemqHomeFactory create(ExtensionServicesModule module) {
    return new HivemqHomeFactory(module);
  }

  public static File provideHivemqHome(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.provideHivemqHome(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
