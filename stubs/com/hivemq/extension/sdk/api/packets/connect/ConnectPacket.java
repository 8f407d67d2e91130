/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.packets.connect;

import java.nio.ByteBuffer;
import java.util.Optional;

public interface ConnectPacket {

    String getClientId();

    Optional<String> getUserName();

    Optional<ByteBuffer> getPassword();

    Optional<String> getAuthenticationMethod();

    Optional<ByteBuffer> getAuthenticationData();
}
