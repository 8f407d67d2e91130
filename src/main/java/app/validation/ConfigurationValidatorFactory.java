/*
 * Builds ConfigurationValidator instances for dependency injection. create wraps a
 * PreprocessorValidator provider, and each get call asks that provider for a validator and passes
 * it to newInstance, which calls the constructor.
 */
package app.validation;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfigurationValidatorFactory implements Factory<ConfigurationValidator> {
  private final Provider<PreprocessorValidator> preprocessorValidatorProvider;

  public ConfigurationValidatorFactory(Provider<PreprocessorValidator> preprocessorValidatorProvider) {
    this.preprocessorValidatorProvider = preprocessorValidatorProvider;
  }

  @Override
  public ConfigurationValidator get() {
    // No caching happens here: every get returns a new ConfigurationValidator.
    return newInstance(preprocessorValidatorProvider.get());
  }

  public static ConfigurationValidatorFactory create(
      Provider<PreprocessorValidator> preprocessorValidatorProvider) {
    return new ConfigurationValidatorFactory(preprocessorValidatorProvider);
  }

  public static ConfigurationValidator newInstance(PreprocessorValidator preprocessorValidator) {
    return new ConfigurationValidator(preprocessorValidator);
  }
}
