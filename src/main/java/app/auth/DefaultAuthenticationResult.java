/*
 * Immutable authentication outcome holding the checked input, a success flag and, for failures,
 * the reason.
 */
package app.auth;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class DefaultAuthenticationResult<V> implements AuthenticationResult<V> {

    private final boolean success;
    private final @NotNull V user;
    private final @Nullable AuthFailureReason failureReason;

    public DefaultAuthenticationResult(
            final @NotNull V user,
            final boolean success,
            final @Nullable AuthFailureReason failureReason) {
        // Only failures must carry a reason; a success may pass null, and a reason given with
        // success true is still stored and returned by getFailureReason. The user is stored
        // without a null check.
        if (!success) {
            Preconditions.checkNotNull(
                    failureReason, "A failed authentication result must contain a not null reason");
        }
        this.user = user;
        this.success = success;
        this.failureReason = failureReason;
    }

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public @NotNull V getUser() {
        return this.user;
    }

    @Override
    public @Nullable AuthFailureReason getFailureReason() {
        return this.failureReason;
    }

}
