/*
 * Manager that can also resolve Control Center permissions for a context, in addition to the MQTT
 * permissions it inherits from AuthorizationManager.
 */
package authorization;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;

import app.security.model.ControlCenterPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

public interface RoleAuthorizationManager<V extends AbstractAuthContext & AuthorizationVariablesSource> extends AuthorizationManager<V> {

    @NotNull
    CompletableFuture<AuthorizationResult<ControlCenterPermission, V>> authorizeRoles(@NotNull V authContext);
}
