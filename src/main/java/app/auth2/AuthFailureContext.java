/*
 * Carries what a delayed connect rejection needs: the paused async output to fail and resume, and
 * the failure reason whose description becomes the reject text.
 */
package app.auth2;

import app.auth.AuthenticationResult;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;

public class AuthFailureContext {

    public final @NotNull Async<SimpleAuthOutput> async;
    public final @NotNull AuthenticationResult.AuthFailureReason reason;

    public AuthFailureContext(
            final @NotNull Async<SimpleAuthOutput> async,
            final @NotNull AuthenticationResult.AuthFailureReason reason) {
        this.async = async;
        this.reason = reason;
    }
}
