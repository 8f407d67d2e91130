/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.client.parameter;

import java.nio.ByteBuffer;
import java.util.Optional;

public interface ConnectionAttributeStore {

    void put(String key, ByteBuffer value);

    Optional<ByteBuffer> remove(String key);
}
