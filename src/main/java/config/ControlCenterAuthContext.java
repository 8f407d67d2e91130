/*
 * Builds the variable lookup for a Control Center login. create makes the credential constants and
 * fresh authentication and authorization groups, then merges them into one immutable name map for
 * the base class. It also keeps the groups in fields so callers can reach them directly. The
 * constructor is private, so create is the only way in, and each instance gets its map and fields
 * from the same objects.
 */
package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;
import lookup.Variable;
import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;

/**
 * Variable lookup built from the {@link ControlCenterAuthInput}.
 */
public class ControlCenterAuthContext extends AbstractAuthContext<ControlCenterAuthInput, ControlCenterAuthOutput>
        implements AuthenticationVariablesSource, AuthorizationVariablesSource {

    private final @NotNull ControlCenterVariables controlCenterVariables;
    private final @NotNull AuthenticationVariables authenticationVariables;
    private final @NotNull AuthorizationVariables authorizationVariables;

    private ControlCenterAuthContext(
            final @NotNull ImmutableMap<String, Variable> variables,
            final @NotNull ControlCenterAuthInput input,
            final @NotNull Async<ControlCenterAuthOutput> result,
            final @NotNull ControlCenterVariables controlCenterVariables,
            final @NotNull AuthenticationVariables authenticationVariables,
            final @NotNull AuthorizationVariables authorizationVariables) {
        super(variables, input, result);
        this.controlCenterVariables = controlCenterVariables;
        this.authenticationVariables = authenticationVariables;
        this.authorizationVariables = authorizationVariables;
    }

    /**
     * Each call makes new variable groups, so values written for one login are not shared with
     * other contexts.
     */
    public static @NotNull ControlCenterAuthContext create(final @NotNull ControlCenterAuthInput input,
                                                           final @NotNull Async<ControlCenterAuthOutput> result) {
        // Reads the username and password from the input before the map is built.
        final ControlCenterVariables controlCenterVariables = new ControlCenterVariables(input);
        final AuthenticationVariables authenticationVariables = new AuthenticationVariables();
        final AuthorizationVariables authorizationVariables = new AuthorizationVariables();
        // The map holds the same instances as the fields, so a value written through getAuthenticationVariables or
        // getAuthorizationVariables is seen by find. Names must be unique across all three groups, or
        // build() throws.
        final ImmutableMap<String, Variable> map = authorizationVariables.addVariables(
                        authenticationVariables.addVariables(
                                controlCenterVariables.addVariables(new ImmutableMap.Builder<>())))
                .build();

        // The input and the async output are passed unchanged to the base class, which exposes
        // them through getInput and getAsync.
        return new ControlCenterAuthContext(map, input, result, controlCenterVariables, authenticationVariables, authorizationVariables);
    }

    @Override
    public @NotNull AuthenticationVariables getAuthenticationVariables() {
        // Returns the same instance on every call; the expected secret on it can be reached only
        // here, not through find.
        return authenticationVariables;
    }

    @Override
    public @NotNull AuthorizationVariables getAuthorizationVariables() {
        return authorizationVariables;
    }
}
