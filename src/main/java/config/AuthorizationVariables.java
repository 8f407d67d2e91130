/*
 * Holds two writable string variables for authorization, which addVariables puts into a shared map
 * builder under their ESE names.
 */
package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import lookup.StringVariable;
import lookup.Variable;

/**
 * Variables used during the authorization process.
 *
 */
public class AuthorizationVariables {
    
    public final @NotNull StringVariable authorizationKey = new StringVariable(ESEVariable.AUTHORIZATION_KEY.getName());
    public final @NotNull StringVariable authorizationRoleKey = new StringVariable(ESEVariable.AUTHORIZATION_ROLE_KEY.getName());


    /**
     * These keys must not clash with those of any other group added to the same builder, or
     * building the map fails.
     */
    public @NotNull ImmutableMap.Builder<String, Variable> addVariables(final @NotNull ImmutableMap.Builder<String, Variable> builder) {
        return builder.put(ESEVariable.AUTHORIZATION_KEY.getName(), authorizationKey)
                .put(ESEVariable.AUTHORIZATION_ROLE_KEY.getName(), authorizationRoleKey);
    }
}
