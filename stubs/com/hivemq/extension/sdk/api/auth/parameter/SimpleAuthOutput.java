/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.auth.parameter;

import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;

import java.time.Duration;
import java.util.List;

public interface SimpleAuthOutput {

    Async<SimpleAuthOutput> async(Duration timeout, TimeoutFallback fallback, ConnackReasonCode reasonCode, String reasonString);

    void authenticateSuccessfully();

    void failAuthentication(ConnackReasonCode reasonCode, String reasonString);

    /**
     * A plain list here; the SDK returns ModifiableDefaultPermissions.
     */
    List<TopicPermission> getDefaultPermissions();
}
