/*
 * Authentication manager that succeeds for every request without checking any credentials.
 */
package passthrough;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;

import app.auth.AuthenticationManager;
import app.auth.AuthenticationResult;
import app.auth.DefaultAuthenticationResult;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * This is a special authentication-manager accepting all auth requests.
 */
public class AcceptAllAuthenticationManager<V extends AbstractAuthContext & AuthenticationVariablesSource & AuthorizationVariablesSource>
        implements AuthenticationManager<V> {

    @NotNull
    @Override
    public CompletableFuture<@NotNull AuthenticationResult<V>> authenticate(@NotNull final V authContext) {
        // The result is complete right away, with no failure reason. No authorization variables
        // are set, so they keep whatever values they already had.
        return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(authContext, true, null));
    }
}
