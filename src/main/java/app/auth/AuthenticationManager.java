package app.auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;

import java.util.concurrent.CompletableFuture;

/**
 * @param <V> the type of input from which the context can be read
 */
public interface AuthenticationManager<V extends AbstractAuthContext & AuthenticationVariablesSource & AuthorizationVariablesSource> {

    /**
     * Returns a future, so implementations may finish validation on another thread instead of
     * blocking the caller.
     */
    @NotNull
    CompletableFuture<@NotNull AuthenticationResult<V>> authenticate(@NotNull V input);
}
