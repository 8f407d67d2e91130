/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.parameter;

import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;

public interface ClientBasedInput {

    ClientInformation getClientInformation();

    ConnectionInformation getConnectionInformation();
}
