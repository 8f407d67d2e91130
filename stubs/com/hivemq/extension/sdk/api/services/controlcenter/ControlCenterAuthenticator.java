/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;

public interface ControlCenterAuthenticator {

    void onLogin(ControlCenterAuthInput input, ControlCenterAuthOutput output);
}
