/*
 * Contract for an asynchronous lookup of the MQTT permissions that apply to an auth context,
 * returned together with that context in one result.
 */
package authorization;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;

import app.security.model.MqttPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

public interface AuthorizationManager<V extends AbstractAuthContext & AuthorizationVariablesSource> {

    @NotNull
    CompletableFuture<@NotNull AuthorizationResult<MqttPermission, V>> authorize(@NotNull V authContext);
}
