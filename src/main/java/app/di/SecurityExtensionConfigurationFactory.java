/*
 * Supplies the SecurityExtensionConfiguration by getting a ConfigurationLoader from its provider
 * and passing it to SecurityConfigModule, which calls load on it. A null configuration throws with
 * a fixed message. RuntimeEntityFactory takes a provider of this same configuration type.
 */
package app.di;

import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import config.loader.ConfigurationLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SecurityExtensionConfigurationFactory implements Factory<SecurityExtensionConfiguration> {
  private final Provider<ConfigurationLoader> holderProvider;

  public SecurityExtensionConfigurationFactory(Provider<ConfigurationLoader> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public SecurityExtensionConfiguration get() {
    // Every call asks the provider and loads again, so any reuse of one loaded configuration comes
    // from scoping outside this class.
    return provideSecurityExtensionConfiguration(holderProvider.get());
  }

  public static SecurityExtensionConfigurationFactory create(
      Provider<ConfigurationLoader> holderProvider) {
    return new SecurityExtensionConfigurationFactory(holderProvider);
  }

  public static SecurityExtensionConfiguration provideSecurityExtensionConfiguration(
      ConfigurationLoader holder) {
    return Preconditions.checkNotNull(SecurityConfigModule.provideSecurityExtensionConfiguration(holder), "Cannot return null from a non-@Nullable @Provides method");
  }
}
