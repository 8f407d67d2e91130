/*
 * Supplies the RuntimeEntity by first resolving the SecurityExtensionConfiguration through its
 * provider. It then passes that configuration to SecurityConfigModule.provideRuntimeEntity, which
 * reads the entity from it, and a null entity throws an exception.
 */
package app.di;

import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RuntimeEntityFactory implements Factory<RuntimeEntity> {
  private final Provider<SecurityExtensionConfiguration> configurationProvider;

  public RuntimeEntityFactory(Provider<SecurityExtensionConfiguration> configurationProvider) {
    this.configurationProvider = configurationProvider;
  }

  @Override
  public RuntimeEntity get() {
    // The configuration provider is asked on every call, so whether the configuration is reused
    // depends on that provider.
    return provideRuntimeEntity(configurationProvider.get());
  }

  public static RuntimeEntityFactory create(
      Provider<SecurityExtensionConfiguration> configurationProvider) {
    return new RuntimeEntityFactory(configurationProvider);
  }

  public static RuntimeEntity provideRuntimeEntity(SecurityExtensionConfiguration configuration) {
    return Preconditions.checkNotNull(SecurityConfigModule.provideRuntimeEntity(configuration), "Cannot return null from a non-@Nullable @Provides method");
  }
}
