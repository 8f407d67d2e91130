/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services.session;

import java.util.concurrent.CompletableFuture;

public interface ClientService {

    /** Completes with true when the client was connected and is now disconnected. */
    CompletableFuture<Boolean> disconnectClient(String clientId);
}
