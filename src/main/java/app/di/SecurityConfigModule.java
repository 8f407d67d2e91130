/*
 * Makes the security configuration and its runtime section injectable. A ConfigurationLoader
 * produces the configuration, and the runtime entity is read from that configuration, so the
 * second binding depends on the first.
 */
package app.di;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import config.loader.ConfigurationLoader;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
@SuppressWarnings("UnusedMethod")
public interface SecurityConfigModule {

    @Singleton
    @Provides
    static @NotNull SecurityExtensionConfiguration provideSecurityExtensionConfiguration(
            final @NotNull ConfigurationLoader holder) {
        // With the singleton scope, loading happens once, when the binding is first requested.
        return holder.load();
    }

    @Singleton
    @Provides
    static @NotNull RuntimeEntity provideRuntimeEntity(
            final @NotNull SecurityExtensionConfiguration configuration) {
        return configuration.getRuntimeEntity();
    }
}
