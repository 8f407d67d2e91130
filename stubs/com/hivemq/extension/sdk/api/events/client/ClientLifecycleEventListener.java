/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.events.client;

import com.hivemq.extension.sdk.api.events.client.parameters.AuthenticationSuccessfulInput;
import com.hivemq.extension.sdk.api.events.client.parameters.ConnectionStartInput;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;

public interface ClientLifecycleEventListener {

    void onMqttConnectionStart(ConnectionStartInput input);

    void onAuthenticationSuccessful(AuthenticationSuccessfulInput input);

    void onDisconnect(DisconnectEventInput input);
}
