/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.packets.connect;

public enum ConnackReasonCode {
    SUCCESS,
    NOT_AUTHORIZED
}
