/*
 * Permission list paired with the value it was computed for.
 */
package authorization;

import config.ValueHolder;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

public interface AuthorizationResult<P, V> extends ValueHolder<V> {

    @NotNull
    List<P> getResults();
}
