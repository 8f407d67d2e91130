/*
 * Holds the authentication key and secret as writable variables, plus an expected-secret slot.
 * addVariables registers only the key and the secret by name, so the expected secret can be
 * reached only through its field.
 */
package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import lookup.ByteVariable;
import lookup.StringVariable;
import lookup.Variable;

/**
 * Class used to carry variables during the authentication.
 */
public class AuthenticationVariables {

    // base variables
    public final @NotNull StringVariable authenticationKey = new StringVariable(ESEVariable.AUTHENTICATION_KEY.getName());
    public final @NotNull ByteVariable authenticationSecret = new ByteVariable(ESEVariable.AUTHENTICATION_BYTE_SECRET.getName());

    // implementation specific variable, not registered for lookup by name
    public final @NotNull ByteVariable expectedSecret = new ByteVariable("authen-expected-secret");


    /**
     * Returns the same builder after adding two entries, so the calls for the other groups can be
     * chained onto it.
     */
    public @NotNull ImmutableMap.Builder<String, Variable> addVariables(final @NotNull ImmutableMap.Builder<String, Variable> builder) {
        return builder.put(ESEVariable.AUTHENTICATION_KEY.getName(), authenticationKey)
                .put(ESEVariable.AUTHENTICATION_BYTE_SECRET.getName(), authenticationSecret);
    }
}
