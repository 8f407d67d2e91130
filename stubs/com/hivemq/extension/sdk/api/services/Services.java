/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;
import com.hivemq.extension.sdk.api.services.auth.provider.AuthenticatorProvider;
import com.hivemq.extension.sdk.api.services.session.ClientService;

import java.util.concurrent.ScheduledExecutorService;

/** The services the host installs before it starts an extension. */
public final class Services {

    private static MetricRegistry metricRegistry;
    private static ScheduledExecutorService executorService;
    private static ClientService clientService;
    private static final EventRegistry eventRegistry = new EventRegistry();
    private static final SecurityRegistry securityRegistry = new SecurityRegistry();

    private Services() {
    }

    /**
     * The SDK class has no such method; here the host sets these values before starting the
     * extension, and until then the getters return null.
     */
    public static void install(final MetricRegistry metrics, final ScheduledExecutorService executor, final ClientService clients) {
        metricRegistry = metrics;
        executorService = executor;
        clientService = clients;
    }

    public static MetricRegistry metricRegistry() {
        return metricRegistry;
    }

    public static ScheduledExecutorService extensionExecutorService() {
        return executorService;
    }

    public static ClientService clientService() {
        return clientService;
    }

    public static EventRegistry eventRegistry() {
        return eventRegistry;
    }

    public static SecurityRegistry securityRegistry() {
        return securityRegistry;
    }

    public static final class EventRegistry {
        private volatile ClientLifecycleEventListenerProvider provider;

        public void setClientLifecycleEventListener(final ClientLifecycleEventListenerProvider provider) {
            this.provider = provider;
        }

        public ClientLifecycleEventListenerProvider getClientLifecycleEventListener() {
            return provider;
        }
    }

    public static final class SecurityRegistry {
        private volatile AuthenticatorProvider provider;

        public void setAuthenticatorProvider(final AuthenticatorProvider provider) {
            this.provider = provider;
        }

        /**
         * The SDK registry offers only setters; this getter lets the host read the provider back.
         */
        public AuthenticatorProvider getAuthenticatorProvider() {
            return provider;
        }
    }
}
