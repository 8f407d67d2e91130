/*
 * Looks up MQTT permissions and control-center role permissions from an SqlRealm. Both methods
 * follow the same path. If the realm is not running, they log an error and complete at once with
 * an empty permission list. Otherwise they pass the context and a repository method to
 * queryAuthorization from AbstractAuthorizationManager, and return its future unchanged.
 */
package authorization.delegated;

import security.realm.sql.SqlRealm;

import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import authorization.AbstractAuthorizationManager;
import authorization.AuthorizationResult;
import authorization.DefaultAuthorizationResult;
import authorization.RoleAuthorizationManager;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has the same shape as the LDAP authorizer, but delegates both queries to the SQL realm's
 * permission repository and has no directory descent.
 */
public class DelegatingRealmAuthorizer<V extends AbstractAuthContext & AuthorizationVariablesSource> extends AbstractAuthorizationManager implements RoleAuthorizationManager<V> {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(DelegatingRealmAuthorizer.class);

    @NotNull
    private final SqlRealm realm;

    /**
     * The two key flags are handed to the superclass; this class never reads them itself.
     */
    public DelegatingRealmAuthorizer(final @NotNull SqlRealm realm, final boolean useAuthorizationKey, final boolean useAuthorizationRoleKey) {
        super(useAuthorizationKey, useAuthorizationRoleKey);

        this.realm = realm;
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthorizationResult<MqttPermission, V>> authorize(@NotNull V authContext) {
        // A stopped realm yields a successful result with no permissions rather than a failed
        // future; the error log is the only sign of the cause.
        if (!realm.isRunning()) {
            logger.error("Tried to authorize against a not running realm {}.", realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthorizationResult<>(ImmutableList.of(), authContext));
        }

        // The method reference evaluates getPermissionRepository() once, at this point, and binds
        // that repository. A null repository would throw NullPointerException here rather than
        // inside the query.
        return queryAuthorization(
                authContext,
                realm.getPermissionRepository()::getMqttPermissions);
    }

    @Override
    public @NotNull CompletableFuture<AuthorizationResult<ControlCenterPermission, V>> authorizeRoles(@NotNull V authContext) {
        if (!realm.isRunning()) {
            logger.error("Tried to authorize against a not running realm {}.", realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthorizationResult<>(ImmutableList.of(), authContext));
        }

        return queryAuthorization(
                authContext,
                realm.getPermissionRepository()::getControlCenterPermissions);
    }
}
