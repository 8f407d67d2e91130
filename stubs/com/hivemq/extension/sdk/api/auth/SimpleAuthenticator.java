/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.auth;

import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;

public interface SimpleAuthenticator extends Authenticator {

    void onConnect(SimpleAuthInput input, SimpleAuthOutput output);
}
