/*
 * Supplies the ControlCenterService binding through the module's controlCenterService method,
 * which reads it from EnterpriseServices. get and the static provideControlCenterService follow
 * one path, and a null service throws an exception with a fixed message.
 */
package app.di;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ControlCenterServiceFactory implements Factory<ControlCenterService> {
  private final ExtensionServicesModule module;

  public ControlCenterServiceFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public ControlCenterService get() {
    return provideControlCenterService(module);
  }

  // Only stores the module, and no service is fetched until get is called.
  public static ControlCenterServiceFactory create(ExtensionServicesModule module) {
    return new ControlCenterServiceFactory(module);
  }

  public static ControlCenterService provideControlCenterService(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.controlCenterService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
