/*
 * Resolves a permission list for an auth context by passing its authorization key and role key
 * into a caller-supplied query function. The constructor flags decide which of the two variables
 * reach the query, and ConnectPacketVariables.nullValue fills any slot that is turned off. The
 * query's future is then wrapped into a DefaultAuthorizationResult that also carries the context.
 */
package authorization;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import config.AbstractAuthContext;
import config.AuthorizationVariables;
import config.ConnectPacketVariables;

import lookup.StringVariable;

import security.spi.AuthorizationVariablesSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthorizationManager {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(AbstractAuthorizationManager.class);

    /**
     * When true, the context's authorization key is passed as the query's first argument;
     * otherwise nullValue takes its place.
     */
    protected final boolean useKey;

    /**
     * When true, the context's role key is passed as the query's second argument; otherwise
     * nullValue takes its place.
     */
    protected final boolean useRoleKey;

    public AbstractAuthorizationManager(final boolean useKey, final boolean useRoleKey) {
        this.useKey = useKey;
        this.useRoleKey = useRoleKey;
    }

    /**
     * Takes a query function and applies the values from context into it.
     *
     * @param authContext context to get authorization query credentials from.
     * @param query       where the authorization values are applied into.
     * @return authorization result when processing succeeded.
     */
    @NotNull
    protected <P, V extends AbstractAuthContext & AuthorizationVariablesSource> CompletableFuture<AuthorizationResult<P, V>> queryAuthorization(
            @NotNull final V authContext,
            @NotNull final BiFunction<StringVariable, StringVariable, CompletableFuture<List<P>>> query) {

        final AuthorizationVariables authorizationVariables = authContext.getAuthorizationVariables();

        // When both values are null, a configuration error is logged and the permission list is
        // empty, not a failed future.
        if (authorizationVariables.authorizationKey.getValue() == null &&
                authorizationVariables.authorizationRoleKey.getValue() == null) {
            logger.error("ESEVariables {} or {} must be set before using authorization-manager, this is a configuration error.",
                    ESEVariable.AUTHORIZATION_KEY,
                    ESEVariable.AUTHORIZATION_ROLE_KEY);
            return CompletableFuture.completedFuture(new DefaultAuthorizationResult<>(ImmutableList.of(), authContext));
        }

        final CompletableFuture<List<P>> resultsFuture;

        // Example: useKey=false and useRoleKey=true gives query(nullValue, roleKey). If both flags
        // are false, the query is never called and the list is empty.
        if (useKey && useRoleKey) {
            resultsFuture = query.apply(authorizationVariables.authorizationKey,
                    authorizationVariables.authorizationRoleKey);
        } else if (useRoleKey) {
            resultsFuture = query.apply(ConnectPacketVariables.nullValue, authorizationVariables.authorizationRoleKey);
        } else if (useKey) {
            resultsFuture = query.apply(authorizationVariables.authorizationKey, ConnectPacketVariables.nullValue);
        } else {
            resultsFuture = CompletableFuture.completedFuture(ImmutableList.of());
        }

        // No executor is given, so the wrapping runs on the default async pool. A query that
        // completes exceptionally passes that failure through unchanged.
        return resultsFuture.<AuthorizationResult<P, V>>thenApplyAsync(results -> {
            // A null list from the query is mapped to an empty list, so callers never get null
            // from getResults.
            if (results == null) {
                return new DefaultAuthorizationResult<>(ImmutableList.of(), authContext);
            }

            return new DefaultAuthorizationResult<P, V>(results, authContext);
        });
    }
}
