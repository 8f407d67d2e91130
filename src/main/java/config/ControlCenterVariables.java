/*
 * Wraps the username and password of a Control Center login as two read-only string variables and
 * adds them to a map builder under their own names.
 */
package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import lookup.ConstantStringVariable;
import lookup.Variable;

public class ControlCenterVariables {

    public final @NotNull ConstantStringVariable loginVariable;
    public final @NotNull ConstantStringVariable passwordVariable;

    public ControlCenterVariables(final @NotNull ControlCenterAuthInput input) {
        // The names are those of the Control Center ESE variables. Because these are constants, the
        // submitted credentials cannot be overwritten through the lookup.
        loginVariable = new ConstantStringVariable(ESEVariable.CONTROL_CENTER_LOGIN.getName(), input.getUsername());
        // A null password from the input stays null, and the substitutor later turns such a value
        // into empty text.
        passwordVariable = new ConstantStringVariable(ESEVariable.CONTROL_CENTER_PASSWORD.getName(), input.getPassword());
    }


    /**
     * Keys come from getName, so each entry's key matches the variable's stored name; the builder
     * is returned for chaining.
     */
    public @NotNull ImmutableMap.Builder<String, Variable> addVariables(final @NotNull ImmutableMap.Builder<String, Variable> builder) {
        return builder.put(loginVariable.getName(), loginVariable).put(passwordVariable.getName(), passwordVariable);
    }
}
