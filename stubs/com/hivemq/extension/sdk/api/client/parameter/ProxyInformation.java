/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.client.parameter;

import java.net.InetAddress;

public interface ProxyInformation {

    InetAddress getSourceAddress();
}
