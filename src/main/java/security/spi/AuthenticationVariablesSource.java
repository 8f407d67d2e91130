/*
 * Exposes the non-null AuthenticationVariables that an implementing component provides to its
 * callers.
 */
package security.spi;

import config.AuthenticationVariables;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface AuthenticationVariablesSource {

    @NotNull
    AuthenticationVariables getAuthenticationVariables();

}
