package app.security.wiring;

import app.security.startup.ControlCenterPipelineConfigurer;
import app.security.startup.ControlCenterPipelineConfigurerFactory;
import app.security.startup.SecurityBootstrapFactory;
import app.security.startup.SecurityExtensionBootstrap;

import security.accesslog.AccessLogManager;
import security.accesslog.AccessLogManagerFactory;

import app.jdbc.DriverClassLoader;
import app.jdbc.DriverClassLoaderFactory;

import app.di.ClassLoaderFactory;
import app.di.ClientServiceFactory;
import app.di.ControlCenterServiceFactory;
import app.di.ExecutorServiceFactory;
import app.di.ExtensionHomeFactory;
import app.di.ExtensionServicesModule;
import app.di.HivemqHomeFactory;
import app.di.MetricRegistryFactory;
import app.di.ObjectMapperFactory;
import app.di.RuntimeEntityFactory;
import app.di.ScheduledExecutorServiceFactory;
import app.di.SecurityExtensionConfigurationFactory;
import app.di.TopicPermissionBuilderFactory;

import app.validation.ConfigurationValidator;
import app.validation.ConfigurationValidatorFactory;
import app.validation.PreprocessorValidator;
import app.validation.PreprocessorValidatorFactory;

import config.loader.ConfigurationLoader;
import config.loader.ConfigurationLoaderFactory;
import config.loader.ConfigurationParserFactory;

import app.jwt2.JwtParser;
import app.jwt2.JwtParserFactory;

import app.auth.AuthManagerRegistry;
import app.auth.AuthManagerRegistryFactory;

import authorization.AuthorizationManagerRegistry;
import authorization.AuthorizationManagerRegistryFactory;

import app.preprocess.PreprocessorChain;
import app.preprocess.PreprocessorChainFactory;

import pipeline.DenyAllPipeline;
import pipeline.DenyAllPipelineFactory;
import pipeline.PipelineFactory;
import pipeline.PipelineFactoryFactory;
import pipeline.PipelineRegistry;
import pipeline.PipelineRegistryFactory;

import delay.AdaptiveDelayer;
import delay.AdaptiveDelayerFactory;

import config.TopicPermissionResolver;
import config.TopicPermissionResolverFactory;

import security.realm.RealmManager;
import security.realm.RealmManagerFactory;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * Object graph for the security extension, built from one ExtensionServicesModule. Every binding
 * wrapped in DoubleCheck is created on first get() and then reused for the life of this component
 * instance, so two components never share state.
 */
public final class DaggerSecurityComponent implements SecurityComponent {
  private Provider<File> provideExtensionHomeFileProvider;

  private Provider<PreprocessorValidator> validator;

  private Provider<ConfigurationValidator> keyStoreValidatorProvider;

  private Provider<ConfigurationLoader> keyStoreProvider;

  private Provider<SecurityExtensionConfiguration> factoryProvider;

  private Provider<MetricRegistry> metricRegistryProvider;

  private Provider<ExecutorService> providePoolExecutorProvider;

  private Provider<ClassLoader> classLoaderProvider;

  private Provider<RuntimeEntity> identityRegistryProvider;

  private Provider<DriverClassLoader> securityProvider;

  private Provider<RealmManager> factoryProvider2;

  private Provider<com.hivemq.extensions.security.crypto.DefaultHashingStrategy> getStrategyProvider;

  private Provider<JwtParser> jwtValidatorProvider;

  private Provider<ClientService> provideClientServiceProvider;

  private Provider<ScheduledExecutorService> provideScheduledExecutorProvider;

  private Provider<AuthenticationExpirer> getAuthenticationExpirerProvider;

  private Provider<ObjectMapper> provideObjectMapperProvider;

  private Provider<AuthManagerRegistry> factoryProvider3;

  private Provider<AuthorizationManagerRegistry> factoryProvider4;

  private Provider<PreprocessorChain> factoryProvider5;

  private Provider<File> provideHomeFileProvider;

  private Provider<AccessLogManager> factoryProvider6;

  private Provider<DenyAllPipeline> denyAllPipelineProvider;

  private Provider<AdaptiveDelayer> factoryProvider7;

  private Provider<PipelineFactory> factoryProvider8;

  private Provider<PipelineRegistry> factoryProvider9;

  private Provider<TopicPermissionBuilder> provideTopicPermissionBuilderProvider;

  private Provider<TopicPermissionResolver> factoryProvider10;

  private Provider<ControlCenterService> provideControlCenterServiceProvider;

  /**
   * Only reachable through Builder.build(), which guarantees the module is non-null.
   */
  private DaggerSecurityComponent(ExtensionServicesModule extensionServicesModuleParam) {
    initialize(extensionServicesModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory captures the Provider fields it is given at create time, so a
   * field must be assigned before any line that passes it on. Moving a line above its dependencies
   * would hand a null provider to that factory.
   */
  private void initialize(final ExtensionServicesModule extensionServicesModuleParam) {
    this.provideExtensionHomeFileProvider = DoubleCheck.provider(ExtensionHomeFactory.create(extensionServicesModuleParam));
    this.validator = DoubleCheck.provider(PreprocessorValidatorFactory.getInstance());
    this.keyStoreValidatorProvider = DoubleCheck.provider(ConfigurationValidatorFactory.create(validator));
    // The loaded configuration, and everything derived from it, is read once and cached, so later
    // file changes are not seen by this graph.
    this.keyStoreProvider = DoubleCheck.provider(ConfigurationLoaderFactory.create(ConfigurationParserFactory.getInstance(), provideExtensionHomeFileProvider, keyStoreValidatorProvider));
    this.factoryProvider = DoubleCheck.provider(SecurityExtensionConfigurationFactory.create(keyStoreProvider));
    this.metricRegistryProvider = DoubleCheck.provider(MetricRegistryFactory.create(extensionServicesModuleParam));
    this.providePoolExecutorProvider = DoubleCheck.provider(ExecutorServiceFactory.create(extensionServicesModuleParam));
    this.classLoaderProvider = DoubleCheck.provider(ClassLoaderFactory.create(extensionServicesModuleParam));
    this.identityRegistryProvider = DoubleCheck.provider(RuntimeEntityFactory.create(factoryProvider));
    this.securityProvider = DoubleCheck.provider(DriverClassLoaderFactory.createInstance(classLoaderProvider, provideExtensionHomeFileProvider, metricRegistryProvider, identityRegistryProvider));
    this.factoryProvider2 = DoubleCheck.provider(RealmManagerFactory.create(factoryProvider, metricRegistryProvider, providePoolExecutorProvider, securityProvider, identityRegistryProvider));
    this.getStrategyProvider = DoubleCheck.provider(com.hivemq.extensions.security.crypto.HashingStrategyFactory.getInstance());
    this.jwtValidatorProvider = DoubleCheck.provider(JwtParserFactory.create(metricRegistryProvider));
    this.provideClientServiceProvider = DoubleCheck.provider(ClientServiceFactory.create(extensionServicesModuleParam));
    this.provideScheduledExecutorProvider = DoubleCheck.provider(ScheduledExecutorServiceFactory.create(extensionServicesModuleParam));
    this.getAuthenticationExpirerProvider = DoubleCheck.provider(com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirerFactory.create(provideClientServiceProvider, provideScheduledExecutorProvider, identityRegistryProvider));
    this.provideObjectMapperProvider = DoubleCheck.provider(ObjectMapperFactory.getInstance());
    this.factoryProvider3 = DoubleCheck.provider(AuthManagerRegistryFactory.create(factoryProvider2, (Provider) getStrategyProvider, providePoolExecutorProvider, jwtValidatorProvider, getAuthenticationExpirerProvider, provideObjectMapperProvider, metricRegistryProvider));
    this.factoryProvider4 = DoubleCheck.provider(AuthorizationManagerRegistryFactory.create(factoryProvider2));
    this.factoryProvider5 = DoubleCheck.provider(PreprocessorChainFactory.create(providePoolExecutorProvider, jwtValidatorProvider));
    // A second File binding, separate from the extension home above. The access log manager is
    // built from this one, not from the extension home.
    this.provideHomeFileProvider = DoubleCheck.provider(HivemqHomeFactory.create(extensionServicesModuleParam));
    this.factoryProvider6 = DoubleCheck.provider(AccessLogManagerFactory.create(metricRegistryProvider, provideHomeFileProvider));
    this.denyAllPipelineProvider = DoubleCheck.provider(DenyAllPipelineFactory.create(factoryProvider6));
    // Not cached: every pipeline factory lookup of this provider yields a fresh AdaptiveDelayer.
    this.factoryProvider7 = AdaptiveDelayerFactory.create(provideScheduledExecutorProvider, identityRegistryProvider);
    // Raw cast only widens the provider's static type; the object passed is the same.
    this.factoryProvider8 = DoubleCheck.provider(PipelineFactoryFactory.create(providePoolExecutorProvider, factoryProvider6, identityRegistryProvider, denyAllPipelineProvider, (Provider) factoryProvider7));
    this.factoryProvider9 = DoubleCheck.provider(PipelineRegistryFactory.create(factoryProvider3, factoryProvider4, factoryProvider5, factoryProvider2, factoryProvider8));
    // Also not cached, so each resolver request can get a new builder from the module.
    this.provideTopicPermissionBuilderProvider = TopicPermissionBuilderFactory.create(extensionServicesModuleParam);
    this.factoryProvider10 = DoubleCheck.provider(TopicPermissionResolverFactory.create(provideTopicPermissionBuilderProvider));
    this.provideControlCenterServiceProvider = DoubleCheck.provider(ControlCenterServiceFactory.create(extensionServicesModuleParam));
  }

  @Override
  public com.hivemq.extensions.security.SecurityAuthenticatorProvider securityExtension() {
    // Each call builds a new authenticator provider, but the pipeline registry, metric registry
    // and permission resolver it receives are the shared cached instances.
    return new com.hivemq.extensions.security.SecurityAuthenticatorProvider(factoryProvider9.get(), metricRegistryProvider.get(), factoryProvider10.get());
  }

  @Override
  public SecurityExtensionBootstrap securityCommands() {
    // The bootstrap receives the same registries and realm manager the authenticator uses, so
    // changes made through it affect live authentication.
    return SecurityBootstrapFactory.newInstance(factoryProvider9.get(), factoryProvider3.get(), factoryProvider4.get(), factoryProvider2.get(), factoryProvider6.get(), factoryProvider.get());
  }

  @Override
  public ControlCenterPipelineConfigurer securityServices() {
    return ControlCenterPipelineConfigurerFactory.newInstance(factoryProvider9.get(), provideControlCenterServiceProvider.get());
  }

  @Override
  public AuthenticationExpirer authenticationExpirer() {
    // Same instance the auth manager registry was wired with, not a separate expirer.
    return getAuthenticationExpirerProvider.get();
  }

  public static final class Builder {
    private ExtensionServicesModule extensionServicesModule;

    private Builder() {
    }

    /**
     * Null is rejected immediately; calling this again replaces the earlier module.
     */
    public Builder setModule(ExtensionServicesModule module) {
      this.extensionServicesModule = Preconditions.checkNotNull(module);
      return this;
    }

    public SecurityComponent build() {
      // Building without a module fails here instead of producing a graph with null providers.
      Preconditions.checkBuilderRequirement(extensionServicesModule, ExtensionServicesModule.class);
      return new DaggerSecurityComponent(extensionServicesModule);
    }
  }
}
