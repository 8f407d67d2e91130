package app.auth;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extensions.security.crypto.HashingStrategy;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import app.jwt2.JwtParser;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import security.realm.RealmManager;

/**
 * Each get() builds a new AuthManagerRegistry and reads every provider at that moment; this class
 * caches nothing.
 */
public final class AuthManagerRegistryFactory implements Factory<AuthManagerRegistry> {
  private final Provider<RealmManager> realmRegistryProvider;

  private final Provider<HashingStrategy> cryptoHelperProvider;

  private final Provider<ExecutorService> executorProvider;

  private final Provider<JwtParser> jwtParserProvider;

  private final Provider<AuthenticationExpirer> expirerProvider;

  private final Provider<ObjectMapper> objectMapperProvider;

  private final Provider<MetricRegistry> metricsProvider;

  public AuthManagerRegistryFactory(
      Provider<RealmManager> realmRegistryProvider,
      Provider<HashingStrategy> cryptoHelperProvider,
      Provider<ExecutorService> executorProvider,
      Provider<JwtParser> jwtParserProvider,
      Provider<AuthenticationExpirer> expirerProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<MetricRegistry> metricsProvider) {
    this.realmRegistryProvider = realmRegistryProvider;
    this.cryptoHelperProvider = cryptoHelperProvider;
    this.executorProvider = executorProvider;
    this.jwtParserProvider = jwtParserProvider;
    this.expirerProvider = expirerProvider;
    this.objectMapperProvider = objectMapperProvider;
    this.metricsProvider = metricsProvider;
  }

  @Override
  public AuthManagerRegistry get() {
    return createInstance();
  }

  /**
   * Arguments map one-to-one onto the AuthManagerRegistry constructor parameters.
   */
  public AuthManagerRegistry createInstance() {
    return newInstance(
        realmRegistryProvider.get(), cryptoHelperProvider.get(), executorProvider.get(), jwtParserProvider.get(), expirerProvider.get(), objectMapperProvider.get(), metricsProvider.get());
  }

  /**
   * Static counterpart of the constructor; the fifth provider supplies the AuthenticationExpirer.
   */
  public static AuthManagerRegistryFactory create(
      Provider<RealmManager> realmRegistryProvider,
      Provider<HashingStrategy> cryptoHelperProvider,
      Provider<ExecutorService> executorProvider, Provider<JwtParser> jwtParserProvider, Provider<AuthenticationExpirer> provider, final Provider<ObjectMapper> objectMapperProvider, final Provider<MetricRegistry> metricsProvider) {
    return new AuthManagerRegistryFactory(
        realmRegistryProvider, cryptoHelperProvider, executorProvider, jwtParserProvider, provider, objectMapperProvider, metricsProvider);
  }

  /**
   * Calls the package-private registry constructor directly, which works because this class is in
   * the same package.
   */
  public static AuthManagerRegistry newInstance(
      RealmManager realmRegistry,
      HashingStrategy cryptoHelper,
      ExecutorService executor,
      JwtParser jwtParser,
      AuthenticationExpirer expirer,
      ObjectMapper objectMapper,
      MetricRegistry metrics) {
    return new AuthManagerRegistry(realmRegistry, cryptoHelper, executor, jwtParser, expirer, objectMapper, metrics);
  }
}
