/*
 * Wires the security extension's object graph from one ExtensionServicesModule and hands out its
 * entry points. The private constructor runs initialize, which only builds providers, so no
 * service object exists until an entry method calls get(). That call then pulls dependencies
 * through the chain, for example configuration loading through the loader, the extension home
 * directory and the validators. Most providers cache their first result, so the pipeline registry,
 * realm manager, access log manager and the rest are shared across entry points. Callers must
 * obtain an instance through Builder and supply the module first.
 */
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

public final class DaggerSecurityComponent implements SecurityComponent {
  private Provider<File> provideExtensionHomeFileProvider;

  private Provider<PreprocessorValidator> preprocessorValidatorProvider;

  private Provider<ConfigurationValidator> configurationValidatorProvider;

  private Provider<ConfigurationLoader> configurationLoaderProvider;

  private Provider<SecurityExtensionConfiguration> configurationProvider;

  private Provider<MetricRegistry> metricRegistryProvider;

  private Provider<ExecutorService> executorServiceProvider;

  private Provider<ClassLoader> classLoaderProvider;

  private Provider<RuntimeEntity> runtimeEntityProvider;

  private Provider<DriverClassLoader> driverClassLoaderProvider;

  private Provider<RealmManager> realmManagerProvider;

  private Provider<com.hivemq.extensions.security.crypto.DefaultHashingStrategy> hashingStrategyProvider;

  private Provider<JwtParser> jwtParserProvider;

  private Provider<ClientService> provideClientServiceProvider;

  private Provider<ScheduledExecutorService> provideScheduledExecutorProvider;

  private Provider<AuthenticationExpirer> authenticationExpirerProvider;

  private Provider<ObjectMapper> provideObjectMapperProvider;

  private Provider<AuthManagerRegistry> authManagerRegistryProvider;

  private Provider<AuthorizationManagerRegistry> authorizationManagerRegistryProvider;

  private Provider<PreprocessorChain> preprocessorChainProvider;

  /**
   * A second File provider, distinct from the extension home one; it comes from the module's
   * HivemqHomeFactory binding and feeds only the access log manager.
   */
  private Provider<File> hivemqHomeProvider;

  private Provider<AccessLogManager> accessLogManagerProvider;

  private Provider<DenyAllPipeline> denyAllPipelineProvider;

  private Provider<AdaptiveDelayer> delayerProvider;

  private Provider<PipelineFactory> pipelineFactoryProvider;

  private Provider<PipelineRegistry> pipelineRegistryProvider;

  private Provider<TopicPermissionBuilder> provideTopicPermissionBuilderProvider;

  private Provider<TopicPermissionResolver> topicPermissionResolverProvider;

  private Provider<ControlCenterService> provideControlCenterServiceProvider;

  /**
   * Reachable only through Builder.build, which has already rejected a missing module.
   */
  private DaggerSecurityComponent(ExtensionServicesModule extensionServicesModuleParam) {
    initialize(extensionServicesModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here because each factory receives the provider objects held in the fields at
   * the moment it is created. A provider must therefore be assigned before any line that passes it
   * on, or the factory would capture null. DoubleCheck.provider stores the first result and
   * returns it on later get() calls, locking so that concurrent first calls still create one
   * instance.
   */
  private void initialize(final ExtensionServicesModule extensionServicesModuleParam) {
    this.provideExtensionHomeFileProvider = DoubleCheck.provider(ExtensionHomeFactory.create(extensionServicesModuleParam));
    this.preprocessorValidatorProvider = DoubleCheck.provider(PreprocessorValidatorFactory.getInstance());
    this.configurationValidatorProvider = DoubleCheck.provider(ConfigurationValidatorFactory.create(preprocessorValidatorProvider));
    // The loader combines the parser, the extension home directory and the configuration
    // validator, which itself wraps the preprocessor validator; the configuration provider that
    // follows reads through this loader once and shares the result.
    this.configurationLoaderProvider = DoubleCheck.provider(ConfigurationLoaderFactory.create(ConfigurationParserFactory.getInstance(), provideExtensionHomeFileProvider, configurationValidatorProvider));
    this.configurationProvider = DoubleCheck.provider(SecurityExtensionConfigurationFactory.create(configurationLoaderProvider));
    this.metricRegistryProvider = DoubleCheck.provider(MetricRegistryFactory.create(extensionServicesModuleParam));
    this.executorServiceProvider = DoubleCheck.provider(ExecutorServiceFactory.create(extensionServicesModuleParam));
    this.classLoaderProvider = DoubleCheck.provider(ClassLoaderFactory.create(extensionServicesModuleParam));
    // The runtime entity is derived from the loaded configuration, so its first get() triggers
    // configuration loading if that has not happened yet.
    this.runtimeEntityProvider = DoubleCheck.provider(RuntimeEntityFactory.create(configurationProvider));
    // The driver class loader uses the extension's class loader, its home directory, metrics and
    // the runtime entity; the realm manager is then built on top of it with the shared executor.
    this.driverClassLoaderProvider = DoubleCheck.provider(DriverClassLoaderFactory.create(classLoaderProvider, provideExtensionHomeFileProvider, metricRegistryProvider, runtimeEntityProvider));
    this.realmManagerProvider = DoubleCheck.provider(RealmManagerFactory.create(configurationProvider, metricRegistryProvider, executorServiceProvider, driverClassLoaderProvider, runtimeEntityProvider));
    this.hashingStrategyProvider = DoubleCheck.provider(com.hivemq.extensions.security.crypto.HashingStrategyFactory.getInstance());
    this.jwtParserProvider = DoubleCheck.provider(JwtParserFactory.create(metricRegistryProvider));
    this.provideClientServiceProvider = DoubleCheck.provider(ClientServiceFactory.create(extensionServicesModuleParam));
    this.provideScheduledExecutorProvider = DoubleCheck.provider(ScheduledExecutorServiceFactory.create(extensionServicesModuleParam));
    // The same cached expirer goes into the auth manager registry and is also returned by
    // authenticationExpirer(), so both refer to one object.
    this.authenticationExpirerProvider = DoubleCheck.provider(com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirerFactory.create(provideClientServiceProvider, provideScheduledExecutorProvider, runtimeEntityProvider));
    this.provideObjectMapperProvider = DoubleCheck.provider(ObjectMapperFactory.getInstance());
    this.authManagerRegistryProvider = DoubleCheck.provider(AuthManagerRegistryFactory.create(realmManagerProvider, (Provider) hashingStrategyProvider, executorServiceProvider, jwtParserProvider, authenticationExpirerProvider, provideObjectMapperProvider, metricRegistryProvider));
    this.authorizationManagerRegistryProvider = DoubleCheck.provider(AuthorizationManagerRegistryFactory.create(realmManagerProvider));
    this.preprocessorChainProvider = DoubleCheck.provider(PreprocessorChainFactory.create(executorServiceProvider, jwtParserProvider));
    this.hivemqHomeProvider = DoubleCheck.provider(HivemqHomeFactory.create(extensionServicesModuleParam));
    this.accessLogManagerProvider = DoubleCheck.provider(AccessLogManagerFactory.create(metricRegistryProvider, hivemqHomeProvider));
    this.denyAllPipelineProvider = DoubleCheck.provider(DenyAllPipelineFactory.create(accessLogManagerProvider));
    // Unlike its neighbours, this provider is not wrapped in DoubleCheck, so each get() returns
    // whatever AdaptiveDelayerFactory produces for that call rather than a stored instance.
    this.delayerProvider = AdaptiveDelayerFactory.create(provideScheduledExecutorProvider, runtimeEntityProvider);
    this.pipelineFactoryProvider = DoubleCheck.provider(PipelineFactoryFactory.create(executorServiceProvider, accessLogManagerProvider, runtimeEntityProvider, denyAllPipelineProvider, (Provider) delayerProvider));
    // The pipeline registry joins authentication, authorization, preprocessing and realms with the
    // pipeline factory; it is the shared object behind authenticatorProvider, bootstrap and
    // controlCenterPipelineConfigurer.
    this.pipelineRegistryProvider = DoubleCheck.provider(PipelineRegistryFactory.create(authManagerRegistryProvider, authorizationManagerRegistryProvider, preprocessorChainProvider, realmManagerProvider, pipelineFactoryProvider));
    // Also left uncached, so every get() the resolver makes reaches the module's factory instead
    // of a stored builder.
    this.provideTopicPermissionBuilderProvider = TopicPermissionBuilderFactory.create(extensionServicesModuleParam);
    this.topicPermissionResolverProvider = DoubleCheck.provider(TopicPermissionResolverFactory.create(provideTopicPermissionBuilderProvider));
    this.provideControlCenterServiceProvider = DoubleCheck.provider(ControlCenterServiceFactory.create(extensionServicesModuleParam));
  }

  /**
   * Builds a new SecurityAuthenticatorProvider on every call, but the registry, metrics and
   * resolver passed in are the shared cached instances.
   */
  @Override
  public com.hivemq.extensions.security.SecurityAuthenticatorProvider authenticatorProvider() {
    return new com.hivemq.extensions.security.SecurityAuthenticatorProvider(pipelineRegistryProvider.get(), metricRegistryProvider.get(), topicPermissionResolverProvider.get());
  }

  /**
   * Each call creates a fresh bootstrap through SecurityBootstrapFactory. Configuration and realm
   * loading happen at the latest during this call, because the pipeline registry is fetched first
   * and depends on them.
   */
  @Override
  public SecurityExtensionBootstrap bootstrap() {
    return SecurityBootstrapFactory.newInstance(pipelineRegistryProvider.get(), authManagerRegistryProvider.get(), authorizationManagerRegistryProvider.get(), realmManagerProvider.get(), accessLogManagerProvider.get(), configurationProvider.get());
  }

  /**
   * Pairs the shared pipeline registry with the cached control center service; a new configurer is
   * made on each call.
   */
  @Override
  public ControlCenterPipelineConfigurer controlCenterPipelineConfigurer() {
    return ControlCenterPipelineConfigurerFactory.newInstance(pipelineRegistryProvider.get(), provideControlCenterServiceProvider.get());
  }

  /**
   * Returns the cached expirer, the same object the auth manager registry received.
   */
  @Override
  public AuthenticationExpirer authenticationExpirer() {
    return authenticationExpirerProvider.get();
  }

  /**
   * Holds the single required module. Because the component constructor is private, builder() is
   * the only way to create a component.
   */
  public static final class Builder {
    private ExtensionServicesModule extensionServicesModule;

    private Builder() {
    }

    /**
     * Rejects null immediately rather than at build time; calling it again replaces the module set
     * earlier.
     */
    public Builder setModule(ExtensionServicesModule module) {
      this.extensionServicesModule = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Throws if setModule was never called. Each build call makes a separate component with its
     * own set of cached providers.
     */
    public SecurityComponent build() {
      Preconditions.checkBuilderRequirement(extensionServicesModule, ExtensionServicesModule.class);
      return new DaggerSecurityComponent(extensionServicesModule);
    }
  }
}
