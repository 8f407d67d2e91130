/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStopOutput {
}
