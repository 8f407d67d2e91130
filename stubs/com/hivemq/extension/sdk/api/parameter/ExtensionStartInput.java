/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.parameter;

import java.io.File;

public interface ExtensionStartInput {

    ExtensionInformation getExtensionInformation();

    ServerInformation getServerInformation();

    interface ExtensionInformation {
        File getExtensionHomeFolder();
    }

    interface ServerInformation {
        String getVersion();

        File getHomeFolder();
    }
}
