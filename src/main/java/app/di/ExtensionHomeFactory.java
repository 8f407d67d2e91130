/*
 * Hands out the extension home folder by calling provideExtensionHome on the held module. That
 * value was read from the start input when the module was built, and a null folder makes the call
 * throw.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ExtensionHomeFactory implements Factory<File> {
  private final ExtensionServicesModule module;

  public ExtensionHomeFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public File get() {
    return provideExtensionHome(module);
  }

  public static ExtensionHomeFactory create(ExtensionServicesModule module) {
    return new ExtensionHomeFactory(module);
  }

  public static File provideExtensionHome(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.provideExtensionHome(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
