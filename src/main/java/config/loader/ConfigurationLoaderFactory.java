/*
 * Builds ConfigurationLoader instances for dependency injection from three providers: parser,
 * extension home directory and validator. create wraps the providers, and get draws one value from
 * each and passes them to newInstance.
 */
package config.loader;

import dagger.internal.Factory;

import app.validation.ConfigurationValidator;

import java.io.File;

import javax.inject.Provider;

public final class ConfigurationLoaderFactory implements Factory<ConfigurationLoader> {
  private final Provider<ConfigurationParser> parserProvider;

  private final Provider<File> extensionHomeProvider;

  private final Provider<ConfigurationValidator> validatorProvider;

  public ConfigurationLoaderFactory(Provider<ConfigurationParser> parserProvider,
      Provider<File> extensionHomeProvider, Provider<ConfigurationValidator> validatorProvider) {
    this.parserProvider = parserProvider;
    this.extensionHomeProvider = extensionHomeProvider;
    this.validatorProvider = validatorProvider;
  }

  @Override
  public ConfigurationLoader get() {
    // Each call builds a new loader; whether the parts are shared depends on the providers.
    return newInstance(parserProvider.get(), extensionHomeProvider.get(), validatorProvider.get());
  }

  public static ConfigurationLoaderFactory create(Provider<ConfigurationParser> parserProvider,
      Provider<File> extensionHomeProvider, Provider<ConfigurationValidator> validatorProvider) {
    return new ConfigurationLoaderFactory(parserProvider, extensionHomeProvider, validatorProvider);
  }

  public static ConfigurationLoader newInstance(ConfigurationParser parser, File extensionHome,
      ConfigurationValidator validator) {
    // This call compiles because the factory sits in the loader's package and the loader's
    // constructor is package-private.
    return new ConfigurationLoader(parser, extensionHome, validator);
  }
}
