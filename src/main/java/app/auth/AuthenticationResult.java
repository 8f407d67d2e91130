package app.auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The outcome of an authentication, carrying the context that was authenticated.
 *
 * @param <V> the type of the authenticated context
 */
public interface AuthenticationResult<V> {

    boolean isSuccess();

    @NotNull V getUser();

    /**
     * Not null when the authentication failed.
     */
    @Nullable AuthFailureReason getFailureReason();

    enum AuthFailureReason {
        UNKNOWN_KEY,
        WRONG_SECRET,
        VALIDATION_FAILED,
        AUTHENTICATION_TIMED_OUT,
        AUTHORIZATION_TIMED_OUT,
        OTHER
    }
}
