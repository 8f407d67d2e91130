/*
 * Resolves a string key to a Variable and returns null when there is no match.
 */
package security.spi;

import lookup.Variable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public interface Lookup<I, O> {

    @Nullable
    Variable find(final @NotNull String key);

}
