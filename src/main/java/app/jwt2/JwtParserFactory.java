/*
 * Dagger factory for JwtParser: it stores one MetricRegistry provider and, on every get or
 * createInstance call, asks it for a registry and builds a new parser through newInstance.
 */
package app.jwt2;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JwtParserFactory implements Factory<JwtParser> {
  private final Provider<MetricRegistry> metricsProvider;

  public JwtParserFactory(Provider<MetricRegistry> metricsProvider) {
    this.metricsProvider = metricsProvider;
  }

  @Override
  public JwtParser get() {
    return createInstance();
  }

  public JwtParser createInstance() {
    return newInstance(metricsProvider.get());
  }

  public static JwtParserFactory create(Provider<MetricRegistry> metricsProvider) {
    return new JwtParserFactory(metricsProvider);
  }

  public static JwtParser newInstance(MetricRegistry metrics) {
    return new JwtParser(metrics);
  }
}
