/*
 * Builds the variable lookup for an MQTT client's simple authentication. create derives the
 * connect packet variables from the input's CONNECT packet, adds new authentication and
 * authorization groups, and merges all three into one immutable name map for the base class. The
 * groups stay in fields and are returned by the three getters, so writing to them changes what
 * find returns for the same names. The constructor is private, so creation goes only through
 * create.
 */
package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;
import lookup.Variable;
import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;
import security.spi.ConnectPacketVariablesSource;

/**
 * Variable lookup built from the {@link SimpleAuthInput}.
 */
public class SimpleAuthContext extends AbstractAuthContext<SimpleAuthInput, SimpleAuthOutput>
        implements AuthenticationVariablesSource, AuthorizationVariablesSource, ConnectPacketVariablesSource {

    private final @NotNull ConnectPacketVariables connectPacketVariables;
    private final @NotNull AuthenticationVariables authenticationVariables;
    private final @NotNull AuthorizationVariables authorizationVariables;

    private SimpleAuthContext(final @NotNull ImmutableMap<String, Variable> variables,
                              final @NotNull SimpleAuthInput input,
                              final @NotNull Async<SimpleAuthOutput> result,
                              final @NotNull ConnectPacketVariables connectPacketVariables,
                              final @NotNull AuthenticationVariables authenticationVariables,
                              final @NotNull AuthorizationVariables authorizationVariables
                              ) {
        super(variables, input, result);
        this.connectPacketVariables = connectPacketVariables;
        this.authenticationVariables = authenticationVariables;
        this.authorizationVariables = authorizationVariables;
    }

    public static @NotNull SimpleAuthContext create(final @NotNull SimpleAuthInput input,
                                                    final @NotNull Async<SimpleAuthOutput> result) {
        // Reading the packet here fixes the client id, credentials and authentication data for the
        // whole life of this context.
        final ConnectPacketVariables connectPacketVariables = new ConnectPacketVariables(input.getConnectPacket());
        final AuthenticationVariables authenticationVariables = new AuthenticationVariables();
        final AuthorizationVariables authorizationVariables = new AuthorizationVariables();
        // The innermost call runs first, so the connect packet entries come first, then
        // authentication, then authorization. A name repeated across groups makes build throw
        // rather than letting one entry win.
        final ImmutableMap<String, Variable> map = authorizationVariables.addVariables(
                authenticationVariables.addVariables(
                        connectPacketVariables.addVariables(ImmutableMap.builder()))).build();

        return new SimpleAuthContext(map, input, result, connectPacketVariables, authenticationVariables, authorizationVariables);
    }

    @Override
    public @NotNull ConnectPacketVariables getConnectPacketVariables() {
        // Lets callers set the general purpose variables directly; the constant packet fields
        // ignore writes.
        return connectPacketVariables;
    }

    @Override
    public @NotNull AuthenticationVariables getAuthenticationVariables() {
        return authenticationVariables;
    }

    @Override
    public @NotNull AuthorizationVariables getAuthorizationVariables() {
        return authorizationVariables;
    }
}
