/*
 * Exposes the non-null AuthorizationVariables that an implementing component provides to its
 * callers.
 */
package security.spi;

import config.AuthorizationVariables;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface AuthorizationVariablesSource {

    @NotNull
    AuthorizationVariables getAuthorizationVariables();

}
