/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;

import java.time.Duration;
import java.util.Set;

public interface ControlCenterAuthOutput {

    Async<ControlCenterAuthOutput> async(Duration timeout, TimeoutFallback fallback);

    void authenticateSuccessfully();

    void failAuthentication();

    Set<String> getUserPermissions();
}
