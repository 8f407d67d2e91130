/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.client.parameter;

import java.net.InetAddress;
import java.util.Optional;

public interface ConnectionInformation {

    ConnectionAttributeStore getConnectionAttributeStore();

    Optional<ProxyInformation> getProxyInformation();

    Optional<InetAddress> getInetAddress();

    Optional<Listener> getListener();

    Optional<TlsInformation> getTlsInformation();
}
