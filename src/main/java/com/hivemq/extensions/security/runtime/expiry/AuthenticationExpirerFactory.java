/*
 * Builds AuthenticationExpirer instances for dependency injection by pulling a client service, a
 * scheduled executor and the runtime settings from three providers and handing them to the
 * constructor. get itself creates a new expirer on every call, and each construction schedules a
 * first expiry check on the executor.
 */
package com.hivemq.extensions.security.runtime.expiry;

import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class AuthenticationExpirerFactory implements Factory<AuthenticationExpirer> {
    private final Provider<ClientService> clientServiceProvider;

    private final Provider<ScheduledExecutorService> executorProvider;

    private final Provider<RuntimeEntity> configProvider;

    public AuthenticationExpirerFactory(Provider<ClientService> clientServiceProvider,
            Provider<ScheduledExecutorService> executorProvider, Provider<RuntimeEntity> configProvider) {
        this.clientServiceProvider = clientServiceProvider;
        this.executorProvider = executorProvider;
        this.configProvider = configProvider;
    }

    @Override
    public AuthenticationExpirer get() {
        // Providers are resolved at this moment, and the new expirer's first check runs after the
        // config's expiry check interval.
        return newInstance(clientServiceProvider.get(), executorProvider.get(), configProvider.get());
    }

    public static AuthenticationExpirerFactory create(Provider<ClientService> clientServiceProvider,
            Provider<ScheduledExecutorService> executorProvider, Provider<RuntimeEntity> configProvider) {
        return new AuthenticationExpirerFactory(clientServiceProvider, executorProvider, configProvider);
    }

    // Builds straight from ready arguments, skipping the providers, with the same scheduling side
    // effect.
    public static AuthenticationExpirer newInstance(ClientService clientService,
            ScheduledExecutorService executor, RuntimeEntity config) {
        return new AuthenticationExpirer(clientService, executor, config);
    }
}
