/*
 * Grants every client the same single permission without any lookup. The result is an already
 * completed future that wraps a shared one-element list together with the given context.
 */
package authorization.allowall;

import app.security.model.MqttPermission;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import authorization.AuthorizationManager;
import authorization.AuthorizationResult;
import authorization.DefaultAuthorizationResult;

import config.SimpleAuthContext;

import java.util.concurrent.CompletableFuture;

public class AllowAllAuthorizer implements AuthorizationManager<SimpleAuthContext> {

    /**
     * The topic filter "#" is the MQTT multi-level wildcard and matches every topic.
     */
    @NotNull
    private static final MqttPermission allowAllPermission = new MqttPermission(
            "#",
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            null,
            "allow-all"
    );

    /**
     * Public and immutable, so the same list instance is shared by every result and can be reused
     * by other code.
     */
    @NotNull
    public static final ImmutableList<@NotNull MqttPermission> allowAllPermissions = ImmutableList.of(allowAllPermission);

    @Override
    public @NotNull CompletableFuture<@NotNull AuthorizationResult<MqttPermission, SimpleAuthContext>> authorize(@NotNull SimpleAuthContext authContext) {
        return CompletableFuture.completedFuture(new DefaultAuthorizationResult<>(allowAllPermissions, authContext));
    }
}
