/*
 * Contract for the control-center login path. authenticate turns an auth context into an
 * authentication result asynchronously, authorize maps that result to a role-based permission
 * result, and createAuthenticator returns the handler that is built around the pipeline.
 */
package pipeline;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.auth.AuthenticationResult;
import app.auth2.ControlCenterAuthHandler;
import app.security.model.ControlCenterPermission;
import authorization.AuthorizationResult;
import config.ControlCenterAuthContext;

import java.util.concurrent.CompletableFuture;

public interface ControlCenterPipeline {

    @NotNull
    String getName();

    @NotNull
    CompletableFuture<@NotNull AuthenticationResult<ControlCenterAuthContext>> authenticate(@NotNull ControlCenterAuthContext authContext);

    @NotNull
    CompletableFuture<@NotNull AuthorizationResult<ControlCenterPermission, ControlCenterAuthContext>> authorize(@NotNull AuthenticationResult<ControlCenterAuthContext> authResult);

    @NotNull
    ControlCenterAuthHandler createAuthenticator();

}
