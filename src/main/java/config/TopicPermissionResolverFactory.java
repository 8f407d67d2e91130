/*
 * Creates TopicPermissionResolver instances for dependency injection by handing the stored builder
 * provider to the resolver's constructor. get, create and newInstance are its three entry points.
 */
package config;

import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TopicPermissionResolverFactory implements Factory<TopicPermissionResolver> {
  private final Provider<TopicPermissionBuilder> topicPermissionBuilderProvider;

  public TopicPermissionResolverFactory(Provider<TopicPermissionBuilder> topicPermissionBuilderProvider) {
    this.topicPermissionBuilderProvider = topicPermissionBuilderProvider;
  }

  @Override
  public TopicPermissionResolver get() {
    // Each call builds a new resolver and passes on the provider itself, not a builder taken from
    // it.
    return newInstance(topicPermissionBuilderProvider);
  }

  public static TopicPermissionResolverFactory create(
      Provider<TopicPermissionBuilder> topicPermissionBuilderProvider) {
    return new TopicPermissionResolverFactory(topicPermissionBuilderProvider);
  }

  public static TopicPermissionResolver newInstance(
      Provider<TopicPermissionBuilder> topicPermissionBuilderProvider) {
    return new TopicPermissionResolver(topicPermissionBuilderProvider);
  }
}
