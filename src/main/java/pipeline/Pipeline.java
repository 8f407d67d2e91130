/*
 * Contract for listener pipelines that handle MQTT client connects. authenticate resolves a simple
 * auth context to an authentication result, authorize resolves that result to MQTT permissions,
 * and createAuthenticator returns the broker-facing authenticator. getName is the key
 * PipelineRegistry uses to find the realms a pipeline depends on.
 */
package pipeline;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;

import app.auth.AuthenticationResult;
import app.security.model.MqttPermission;
import authorization.AuthorizationResult;
import config.SimpleAuthContext;
import config.TopicPermissionResolver;

import java.util.concurrent.CompletableFuture;

public interface Pipeline {

    @NotNull
    String getName();

    @NotNull
    CompletableFuture<@NotNull AuthenticationResult<SimpleAuthContext>> authenticate(@NotNull SimpleAuthContext authContext);

    @NotNull
    CompletableFuture<@NotNull AuthorizationResult<MqttPermission, SimpleAuthContext>> authorize(@NotNull AuthenticationResult<SimpleAuthContext> authResult);

    @NotNull
    SimpleAuthenticator createAuthenticator(@NotNull TopicPermissionResolver permissionResolver);
}
