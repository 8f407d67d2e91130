/*
 * Supplies empty bodies for three client lifecycle callbacks, so a subclass overrides only the
 * events it cares about and inherits no-ops for the rest.
 */
package com.hivemq.extensions.security.runtime.expiry;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener;
import com.hivemq.extension.sdk.api.events.client.parameters.AuthenticationSuccessfulInput;
import com.hivemq.extension.sdk.api.events.client.parameters.ConnectionStartInput;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;

public abstract class AbstractClientLifecycleListener implements ClientLifecycleEventListener {

    /**
     * Does nothing here; AuthenticationExpirer overrides it to drop the disconnecting client's
     * pending expiry entry.
     */
    public void onDisconnect(final @NotNull DisconnectEventInput disconnectEventInput) {
    }

    public void onAuthenticationSuccessful(final @NotNull AuthenticationSuccessfulInput authenticationSuccessfulInput) {
    }

    public void onMqttConnectionStart(final @NotNull ConnectionStartInput connectionStartInput) {
    }

}
