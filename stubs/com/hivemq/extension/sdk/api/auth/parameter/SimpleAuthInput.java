/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.auth.parameter;

import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;

public interface SimpleAuthInput extends ClientBasedInput {

    ConnectPacket getConnectPacket();
}
