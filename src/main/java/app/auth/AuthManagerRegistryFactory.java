/*
 * Builds AuthManagerRegistry instances for Dagger from seven providers. The providers are only
 * stored at construction. Each get or createInstance call asks every provider for a value and
 * passes the results to the registry's package-private constructor through newInstance, so each
 * call yields a new registry.
 */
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
 * Each Provider field matches one constructor parameter of AuthManagerRegistry, in the same order.
 */
public final class AuthManagerRegistryFactory implements Factory<AuthManagerRegistry> {
  private final Provider<RealmManager> realmManagerProvider;

  private final Provider<HashingStrategy> hashingStrategyProvider;

  private final Provider<ExecutorService> executorProvider;

  private final Provider<JwtParser> jwtParserProvider;

  private final Provider<AuthenticationExpirer> expirerProvider;

  private final Provider<ObjectMapper> objectMapperProvider;

  private final Provider<MetricRegistry> metricsProvider;

  /**
   * No provider is called here, so dependencies are resolved only when get or createInstance runs.
   */
  public AuthManagerRegistryFactory(
      Provider<RealmManager> realmManagerProvider,
      Provider<HashingStrategy> hashingStrategyProvider,
      Provider<ExecutorService> executorProvider,
      Provider<JwtParser> jwtParserProvider,
      Provider<AuthenticationExpirer> expirerProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<MetricRegistry> metricsProvider) {
    this.realmManagerProvider = realmManagerProvider;
    this.hashingStrategyProvider = hashingStrategyProvider;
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
   * Providers are queried in constructor-argument order, one get per provider per call; whether
   * they return shared or fresh objects depends on the providers themselves.
   */
  public AuthManagerRegistry createInstance() {
    return newInstance(
        realmManagerProvider.get(), hashingStrategyProvider.get(), executorProvider.get(), jwtParserProvider.get(), expirerProvider.get(), objectMapperProvider.get(), metricsProvider.get());
  }

  /**
   * Static counterpart of the constructor.
   */
  public static AuthManagerRegistryFactory create(
      Provider<RealmManager> realmManagerProvider,
      Provider<HashingStrategy> hashingStrategyProvider,
      Provider<ExecutorService> executorProvider, Provider<JwtParser> jwtParserProvider, Provider<AuthenticationExpirer> expirerProvider, final Provider<ObjectMapper> objectMapperProvider, final Provider<MetricRegistry> metricsProvider) {
    return new AuthManagerRegistryFactory(
        realmManagerProvider, hashingStrategyProvider, executorProvider, jwtParserProvider, expirerProvider, objectMapperProvider, metricsProvider);
  }

  /**
   * Lets callers that already hold the dependencies skip the providers; being in the same package
   * is what makes the non-public registry constructor reachable.
   */
  public static AuthManagerRegistry newInstance(
      RealmManager realmManager,
      HashingStrategy hashingStrategy,
      ExecutorService executor,
      JwtParser jwtParser,
      AuthenticationExpirer expirer,
      ObjectMapper objectMapper,
      MetricRegistry metrics) {
    return new AuthManagerRegistry(realmManager, hashingStrategy, executor, jwtParser, expirer, objectMapper, metrics);
  }
}
