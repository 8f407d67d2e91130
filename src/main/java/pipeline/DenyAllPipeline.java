/*
 * Fallback pipeline that rejects every client connection. Its authenticator writes an
 * authentication failure with reason OTHER to the access log, then fails the connect with
 * NOT_AUTHORIZED and the matching reason text. authenticate and authorize throw
 * IllegalStateException instead of returning futures, so callers must use this pipeline only
 * through createAuthenticator.
 */
package pipeline;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;

import app.auth.AuthenticationResult;
import app.security.model.MqttPermission;
import authorization.AuthorizationResult;
import config.SimpleAuthContext;
import config.TopicPermissionResolver;
import security.accesslog.AccessLogManager;

import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DenyAllPipeline implements Pipeline {

    @NotNull
    private final AccessLogManager auditor;

    @Inject
    DenyAllPipeline(final @NotNull AccessLogManager auditor) {
        this.auditor = auditor;
    }

    @Override
    @NotNull
    public String getName() {
        return "DENY_ALL";
    }

    /**
     * Not required (blocked by call to #createAuthenticator)
     */
    @Override
    @NotNull
    public CompletableFuture<@NotNull AuthenticationResult<SimpleAuthContext>> authenticate(final @NotNull SimpleAuthContext authContext) {
        throw new IllegalStateException("DenyPipeline can not authenticate");
    }

    /**
     * Not required (blocked by call to #createAuthenticator)
     */
    @Override
    @NotNull
    public CompletableFuture<@NotNull AuthorizationResult<MqttPermission, SimpleAuthContext>> authorize(final @NotNull AuthenticationResult authResult) {
        throw new IllegalStateException("DenyPipeline can not authorize");
    }

    @Override
    public @NotNull SimpleAuthenticator createAuthenticator(final @NotNull TopicPermissionResolver permissionResolver) {
        // A new lambda is returned on each call. The permission resolver is never consulted,
        // because no client gets far enough to need topic permissions.
        return (input, output) -> {
            // The failure is audited before the client is answered, so the rejection is logged
            // even if answering the client goes wrong afterward.
            auditor.onClientAuthenticationFailed(input, AuthenticationResult.AuthFailureReason.OTHER);
            output.failAuthentication(ConnackReasonCode.NOT_AUTHORIZED, AccessLogManager.describeFailureReason(AuthenticationResult.AuthFailureReason.OTHER));
        };
    }
}
