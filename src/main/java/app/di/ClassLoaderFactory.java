/*
 * Supplies a ClassLoader to Dagger by calling isolatedClassLoader on the held
 * ExtensionServicesModule. get and the static provideClassLoader take that same path, and a null
 * result throws an exception instead of being returned.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ClassLoaderFactory implements Factory<ClassLoader> {
  private final ExtensionServicesModule module;

  public ClassLoaderFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public ClassLoader get() {
    return provideClassLoader(module);
  }

  public static ClassLoaderFactory create(ExtensionServicesModule module) {
    return new ClassLoaderFactory(module);
  }

  public static ClassLoader provideClassLoader(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.isolatedClassLoader(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
