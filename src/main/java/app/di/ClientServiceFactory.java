/*
 * Supplies the broker's ClientService through the module's clientService method. get forwards its
 * stored module to the static provideClientService, which throws an exception with a fixed message
 * on a null result.
 */
package app.di;

import com.hivemq.extension.sdk.api.services.session.ClientService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ClientServiceFactory implements Factory<ClientService> {
  private final ExtensionServicesModule module;

  // Keeps only the module, and get asks it again on every call.
  public ClientServiceFactory(ExtensionServicesModule module) {
    this.module = module;
  }

  @Override
  public ClientService get() {
    return provideClientService(module);
  }

  public static ClientServiceFactory create(ExtensionServicesModule module) {
    return new ClientServiceFactory(module);
  }

  public static ClientService provideClientService(ExtensionServicesModule instance) {
    return Preconditions.checkNotNull(instance.clientService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
