/*
 * Exposes the non-null ConnectPacketVariables that an implementing component provides to its
 * callers.
 */
package security.spi;

import config.ConnectPacketVariables;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ConnectPacketVariablesSource {

    @NotNull
    ConnectPacketVariables getConnectPacketVariables();

}
