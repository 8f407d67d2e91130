/*
 * Authenticates a client against an LDAP realm in two stages: it searches for the user by the
 * configured RDNs, uid attribute and object class, then binds as that user's DN with the secret
 * the client sent. After a successful bind it writes the DN into the authorization key and the
 * enclosed group DNs into the role key, for the authorization stage that follows. The work after
 * the search runs on the supplied executor, and each bind is timed in a per-realm metric.
 */
package ldap2;

import ldap.LdapRealm;

import security.spi.AuthorizationVariablesSource;
import security.spi.AuthenticationVariablesSource;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;

import config.AbstractAuthContext;

import app.auth.AuthenticationManager;
import app.auth.AuthenticationResult;
import app.auth.AuthenticationResult.AuthFailureReason;
import app.auth.DefaultAuthenticationResult;

import convert.Enclosing;

import lookup.StringVariable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAuthenticationManager<V extends AbstractAuthContext & AuthenticationVariablesSource & AuthorizationVariablesSource> implements AuthenticationManager<V> {

    @NotNull private final static Logger logger = LoggerFactory.getLogger(LdapAuthenticationManager.class);
    @NotNull private final LdapAuthenticationManagerEntity ldapEntity;
    @NotNull private final LdapRealm realm;
    /**
     * Runs the stage after the user search, including the bind.
     */
    @NotNull private final ExecutorService executor;
    @NotNull private final Enclosing roleEnclosing;
    /**
     * Timer named after the realm, so each realm gets its own bind-duration metric.
     */
    @NotNull private final Timer bindTimer;

    public LdapAuthenticationManager(
            @NotNull final LdapAuthenticationManagerEntity ldapEntity,
            @NotNull final LdapRealm realm,
            @NotNull final MetricRegistry metricRegistry,
            @NotNull final ExecutorService executor) {
        this.ldapEntity = ldapEntity;
        this.realm = realm;
        this.executor = executor;
        // The role key is the user's group DNs enclosed with the "{{" and "}}" delimiters that the
        // permission repository splits on.
        this.roleEnclosing = new Enclosing("{{", "}}", "LdapAuthenticationManager:" + ldapEntity.getName());
        this.bindTimer = metricRegistry.timer("com.hivemq.extensions.ese.ldap.bind.time." + realm.getName());
    }

    @NotNull
    @Override
    public CompletableFuture<@NotNull AuthenticationResult<V>> authenticate(@NotNull final V authContext) {
        final StringVariable authKey = authContext.getAuthenticationVariables().authenticationKey;
        // The search uses the client's authentication key as the uid value. A null user means no
        // entry matched.
        return realm.getUserRepository().findUser(
                ldapEntity.getClientsRdns(),
                ldapEntity.getUidAttribute(),
                ldapEntity.getRequiredObjectClass(),
                authKey
        ).thenApplyAsync(ldapUser -> {
            if (ldapUser == null) {
                return new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.UNKNOWN_KEY);
            }

            // Timeout occurred in the meantime
            if (authContext.getAsync().getStatus() != Async.Status.RUNNING) {
                return new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.AUTHENTICATION_TIMED_OUT);
            }

            final byte[] secret = authContext.getAuthenticationVariables().authenticationSecret.getValue();
            // A missing secret fails as WRONG_SECRET, not UNKNOWN_KEY, because the user was
            // already found.
            if (secret == null) {
                logger.warn("Could not verify ${authentication-secret} against realm \"{}\", as secret was not set.",
                        realm.getName());
                return new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.WRONG_SECRET);
            }

            // Try-with-resources stops the timer context on every exit, so the metric covers only
            // the bind call.
            try (final Timer.Context ignored = bindTimer.time()) {

                final boolean bound = realm.bind(ldapUser.getDn(), secret);
                if (bound) {
                    // Authentication successful. Set into context.
                    authContext.getAuthorizationVariables().authorizationKey.setValue(ldapUser.getDn());
                    authContext.getAuthorizationVariables().authorizationRoleKey.setValue(roleEnclosing.encloseAll(ldapUser.getGroups()));
                    return new DefaultAuthenticationResult<>(authContext, true, null);
                }

                return new DefaultAuthenticationResult<>(authContext, false, AuthFailureReason.WRONG_SECRET);
            }
        }, executor
        );
    }
}
