/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api;

import com.hivemq.extension.sdk.api.parameter.*;

public interface ExtensionMain {

    void extensionStart(ExtensionStartInput input, ExtensionStartOutput output);

    void extensionStop(ExtensionStopInput input, ExtensionStopOutput output);
}
