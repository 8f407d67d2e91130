/*
 * Immutable pair of a permission list and the auth context it was resolved for. The constructor
 * stores both references as they are given.
 */
package authorization;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

public class DefaultAuthorizationResult<P, V extends AbstractAuthContext & AuthorizationVariablesSource> implements AuthorizationResult {

    @NotNull
    private final V subject;

    @NotNull
    private final List<P> results;

    public DefaultAuthorizationResult(
            @NotNull final List<P> results,
            @NotNull final V subject) {
        this.subject = subject;
        this.results = results;
    }

    @NotNull
    public V getSubject() {
        return subject;
    }

    @NotNull
    @Override
    public List<P> getResults() {
        return results;
    }

    /**
     * Returns the auth context, so ValueHolder callers get the same object as getSubject.
     */
    @NotNull
    @Override
    public Object getValue() {
        return getSubject();
    }
}
