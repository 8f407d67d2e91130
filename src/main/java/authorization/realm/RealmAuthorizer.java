/*
 * Looks up control-center role permissions and MQTT permissions from an LdapRealm, with the same
 * running check as the SQL authorizer: a stopped realm logs an error and completes at once with an
 * empty permission list. Otherwise each method hands queryAuthorization a lambda that adapts the
 * repository's three-argument lookup to the two arguments key and roleKey. The lambda supplies the
 * directoryDescent flag as the third argument.
 */
package authorization.realm;

import ldap.LdapRealm;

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
 * Authorizes both MQTT clients and control center roles against an LDAP realm. The directory descent flag is
 * passed unchanged to both lookups.
 */
public class RealmAuthorizer<V extends AbstractAuthContext & AuthorizationVariablesSource> extends AbstractAuthorizationManager implements RoleAuthorizationManager<V> {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(RealmAuthorizer.class);

    /**
     * Fixed at construction and sent to every repository lookup of both kinds.
     */
    private final boolean directoryDescent;
    @NotNull
    private final LdapRealm realm;

    /**
     * The parameter order differs from DelegatingRealmAuthorizer: the flags come first and the
     * realm last.
     */
    public RealmAuthorizer(final boolean useAuthorizationKey, final boolean useAuthorizationRoleKey, final boolean directoryDescent, final @NotNull LdapRealm realm) {
        super(useAuthorizationKey, useAuthorizationRoleKey);
        this.directoryDescent = directoryDescent;
        this.realm = realm;
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthorizationResult<ControlCenterPermission, V>> authorizeRoles(@NotNull V authContext) {
        if (!realm.isRunning()) {
            logger.error("Tried to authorize against a not running realm {}.", realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthorizationResult<>(ImmutableList.of(), authContext));
        }

        // The lambda calls getPermissionRepository() each time it runs, so it uses whatever
        // repository the realm holds at lookup time, unlike a bound method reference.
        return queryAuthorization(
                authContext,
                (key, roleKey) -> realm.getPermissionRepository().getControlCenterPermissions(key, roleKey, directoryDescent));
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthorizationResult<MqttPermission, V>> authorize(@NotNull V authContext) {
        if (!realm.isRunning()) {
            logger.error("Tried to authorize against a not running realm {}.", realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthorizationResult<>(ImmutableList.of(), authContext));
        }

        return queryAuthorization(
                authContext,
                (key, roleKey) -> realm.getPermissionRepository().getMqttPermissions(key, roleKey, directoryDescent));
    }
}
