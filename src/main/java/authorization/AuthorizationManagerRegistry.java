/*
 * Builds one authorization manager for each configured pipeline and stores it under the pipeline's
 * name, then hands it out by name. Callers run initialize with the configuration before any
 * lookup, because the map starts empty and only registerPipeline fills it. SQL and LDAP managers
 * take their realm from RealmManager by the realm entity's name, so those realms must be
 * resolvable when initialize runs.
 */
package authorization;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;

import config.AbstractAuthContext;

import security.spi.AuthorizationVariablesSource;

import security.realm.RealmManager;
import security.realm.sql.SqlRealm;

import ldap.LdapRealm;

import authorization.allowall.AllowAllAuthorizer;
import authorization.delegated.DelegatingRealmAuthorizer;
import authorization.realm.RealmAuthorizer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthorizationManagerRegistry {

    /**
     * Maps pipeline name to manager. put replaces an earlier entry, so when two pipelines share a
     * name the later one wins.
     */
    @NotNull
    private final ConcurrentHashMap<String, AuthorizationManager<?>> managers;

    @NotNull
    private final RealmManager realmManager;

    @Inject
    AuthorizationManagerRegistry(@NotNull final RealmManager realmManager) {
        this.managers = new ConcurrentHashMap<>();
        this.realmManager = realmManager;
    }

    /**
     * The instanceof checks are independent ifs. An entity of none of the three types registers
     * nothing, and looking up that pipeline later fails.
     */
    private void registerPipeline(@NotNull final PipelineEntity pipeline) {
        final AuthorizationManagerEntity authorizationManager = pipeline.getAuthorizationManager();

        if (authorizationManager instanceof SqlAuthorizationManagerEntity) {
            final SqlAuthorizationManagerEntity sqlManager = (SqlAuthorizationManagerEntity) authorizationManager;
            final DelegatingRealmAuthorizer<?> realmAuthorizer = new DelegatingRealmAuthorizer<>(
                    (SqlRealm) realmManager.getRealm(sqlManager.getRealmEntity().getName()),
                    sqlManager.isUseKey(),
                    sqlManager.isUseRoleKey());
            managers.put(pipeline.getName(), realmAuthorizer);
        }
        if (authorizationManager instanceof AllowAllAuthorizationManagerEntity) {
            managers.put(pipeline.getName(), new AllowAllAuthorizer());
        }
        if (authorizationManager instanceof LdapAuthorizationManagerEntity) {
            final LdapAuthorizationManagerEntity ldapManager = (LdapAuthorizationManagerEntity) authorizationManager;
            final RealmAuthorizer<?> realmAuthorizer = new RealmAuthorizer<>(ldapManager.isUseKey(),
                    ldapManager.isUseRoleKey(),
                    ldapManager.getDirectoryDescent(),
                    (LdapRealm) realmManager.getRealm(ldapManager.getRealmEntity().getName()));
            managers.put(pipeline.getName(), realmAuthorizer);
        }
    }

    @NotNull
    public <V extends AbstractAuthContext & AuthorizationVariablesSource> AuthorizationManager<V> getAuthorizationManager(@NotNull final String name) {
        // The generic cast is unchecked. A mismatch in V shows up only where the caller uses the
        // context type.
        final AuthorizationManager<V> result = (AuthorizationManager<V>) managers.get(name);
        // An unknown name yields NullPointerException here, not a null return.
        Preconditions.checkNotNull(result);
        return result;
    }

    @NotNull
    public <V extends AbstractAuthContext & AuthorizationVariablesSource> RoleAuthorizationManager<V> getRoleAuthorizationManager(@NotNull final String name) {
        // The interface part of this cast is checked at runtime, so a stored manager that does not
        // implement RoleAuthorizationManager throws ClassCastException.
        final RoleAuthorizationManager<V> result = (RoleAuthorizationManager<V>) managers.get(name);
        Preconditions.checkNotNull(result);
        return result;
    }

    @NotNull
    public CompletableFuture<Void> initialize(@NotNull final SecurityExtensionConfiguration cfg) {

        for (final PipelineEntity pipeline : cfg.getPipelines()) {
            registerPipeline(pipeline);
        }

        return CompletableFuture.completedFuture(null);
    }
}
