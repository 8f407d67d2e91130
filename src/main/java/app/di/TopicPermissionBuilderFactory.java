/*
 * Supplies a TopicPermissionBuilder through the module's topicPermissionBuilder method, which has
 * no singleton scope, so each get asks Builders again. The static method throws on a null builder
 * instead of returning it.
 */
package app.di;

import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TopicPermissionBuilderFactory implements Factory<TopicPermissionBuilder> {
  private final ExtensionServicesModule module;

  public TopicPermissionBuilderFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public TopicPermissionBuilder get() {
    return provideTopicPermissionBuilder(module);
  }

  // Only wraps the module, and no builder is requested until get is called.
  public static TopicPermissionBuilderFactory create(ExtensionServicesModule module) {
    return new TopicPermissionBuilderFactory(module);
  }

  public static TopicPermissionBuilder provideTopicPermissionBuilder(
      ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.topicPermissionBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
