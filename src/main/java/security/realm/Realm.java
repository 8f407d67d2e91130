package security.realm;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * A realm that can be started and stopped asynchronously and tells whether it is running.
 */
public interface Realm {

    /**
     * An async start implementation for the realm, to asynchronously connect
     * to its source and set up its dependencies (e.g. database connections).
     *
     * @return A future which completes, once the realm has started.
     */
    @NotNull
    CompletableFuture<Void> start();

    /**
     * An async stop implementation for the realm, to asynchronously disconnect
     * from its source and clean up its resources.
     *
     * @return A future which completes, once the realm has stopped.
     */
    @NotNull
    CompletableFuture<Void> stop();

    /**
     * Tells whether a realm is ready and reachable.
     *
     * @return true if the realm is running, therefore
     * can be assumed to work.
     */
    boolean isRunning();
}
