package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.async.Async;
import lookup.Variable;
import security.spi.Lookup;

/**
 * Abstract base class to guide implementations of variable lookup.
 *
 * @param <I> type of the input of the authentication
 * @param <O> type of the output of the authentication
 */
public abstract class AbstractAuthContext<I, O> implements Lookup<I, O> {

    private final @NotNull I input;
    private final @NotNull Async<O> async;

    /**
     * Immutable map of variables by name, used by the find method.
     */
    private final @NotNull ImmutableMap<String, Variable> variables;

    /**
     * Creates an instance.
     *
     * @param variables variables to be registered
     * @param input     user input
     * @param result    output
     */
    protected AbstractAuthContext(@NotNull final ImmutableMap<String, Variable> variables,
                                  @NotNull final I input,
                                  @NotNull final Async<O> result) {
        // The map is stored as given. The set of names is fixed, but each registered Variable can
        // still change its value.
        this.variables = variables;
        this.input = input;
        this.async = result;
    }

    /**
     * Returns the variable that matches given name.
     *
     * @param name name of the variable
     * @return variable, or null if none is registered under the name
     */
    @Override
    public @Nullable Variable find(@NotNull final String name) {
        // Names are matched exactly. A name that was never put into the map returns null rather
        // than throwing.
        return variables.get(name);
    }

    public @NotNull I getInput() {
        return input;
    }

    public @NotNull Async<O> getAsync() {
        return async;
    }
}
