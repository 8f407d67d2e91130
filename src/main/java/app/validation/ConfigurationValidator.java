/*
 * Checks a parsed security configuration before it is used and returns the same object. Realm
 * checks only log warnings, about JWT endpoints that are not https or that use introspection
 * without simple-auth parameters. Pipeline checks edit the pipeline list in place. Each pipeline
 * goes through validatePipeline, which needs recognized authentication and authorization managers
 * with linked realms, passing preprocessors for listener pipelines, and managers implementing
 * SuitableForCC for control-center pipelines. Failing pipelines are removed, and of the
 * control-center pipelines that remain only the first in list order is kept.
 */
package app.validation;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.AllowAllAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigurationValidator {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationValidator.class);

    /**
     * Checks every authentication and authorization preprocessor of listener pipelines; its
     * verdict is folded into the pipeline's validity.
     */
    @NotNull
    private final PreprocessorValidator preprocessorValidator;

    @Inject
    public ConfigurationValidator(final @NotNull PreprocessorValidator preprocessorValidator) {
        this.preprocessorValidator = preprocessorValidator;
    }

    /**
     * Realms are checked before pipelines, though neither step depends on the other. The list
     * returned by getPipelines is changed in place, so it must be modifiable; an unmodifiable list
     * can make the removal calls throw UnsupportedOperationException.
     */
    public @NotNull SecurityExtensionConfiguration validate(final @NotNull SecurityExtensionConfiguration configuration) {
        validateRealms(configuration.getRealms());
        validatePipelines(configuration.getPipelines());

        return configuration;
    }

    /**
     * Only JwtRealmEntity instances are inspected; other realm types pass without comment. The
     * scheme test is exact and case-sensitive, so a jwks URI with scheme http, and also one with
     * HTTPS in capitals, logs a warning. A URI with no scheme logs one with scheme null, since
     * "https".equals(null) is false.
     */
    void validateRealms(final @NotNull List<RealmEntity> realms) {
        for (RealmEntity realm : realms) {
            if (realm instanceof JwtRealmEntity) {
                final JwtRealmEntity jwtRealm = (JwtRealmEntity) realm;
                final URI jwks = jwtRealm.getConfiguration().getJwks();
                final String scheme = jwks.getScheme();
                if (!"https".equals(scheme)) {
                    logger.warn("The jwks-endpoint \"{}\" for realm \"{}\" is configured to use an insecure \"{}\" connection.", jwks, jwtRealm.getName(), scheme);
                }

                final JwtConfigurationEntity.Introspection introspectionEntity = jwtRealm.getConfiguration().getIntrospection();

                // Introspection is optional: the wrapper or the URI it holds may be null, and then
                // both the introspection scheme check and the simple-auth check are skipped.
                if (introspectionEntity != null && introspectionEntity.get() != null) {
                    final URI introspection = introspectionEntity.get();
                    final String introspectionScheme = introspection.getScheme();

                    if (!"https".equals(introspectionScheme)) {
                        logger.warn("The introspection-endpoint \"{}\" for realm \"{}\" is configured to use an insecure \"{}\" connection.", introspection, jwtRealm.getName(), introspectionScheme);
                    }

                    // Missing simple-auth parameters only produce a warning; the realm stays in
                    // the configuration.
                    if (jwtRealm.getConfiguration().getSimpleAuthEntity() == null) {
                        logger.warn("The realm \"{}\" is configured to use introspection but does not contain HTTP simple authentication parameters. This is usually required.", jwtRealm.getName());
                    }
                }
            }
        }
    }

    /**
     * Runs in two passes whose order matters. The first removes every pipeline that
     * validatePipeline rejects, logging each reason, so an invalid control-center pipeline is gone
     * before the duplicate check and a later valid one is kept. The second pass removes later
     * control-center pipelines through the iterator, which avoids ConcurrentModificationException.
     * Example: [cc-a, listener-x, cc-b], all valid, leaves [cc-a, listener-x]; if cc-a is invalid,
     * [listener-x, cc-b] remains.
     */
    void validatePipelines(final @NotNull List<PipelineEntity> pipelines) {

        pipelines.removeIf(entity -> !validatePipeline(entity));

        boolean usedCCPipeline = false;
        final Iterator<PipelineEntity> iterator = pipelines.iterator();
        while (iterator.hasNext()) {

            final PipelineEntity pipeline = iterator.next();
            if (pipeline instanceof ControlCenterPipelineEntity) {

                if (usedCCPipeline) {
                    iterator.remove();
                    logger.warn("Additional configuration of control-center-pipeline found. This is not valid and disables the additional pipeline with name \"{}\".",
                            pipeline.getName());
                }

                // Set after the check, so the first control-center pipeline survives and only
                // later ones are removed.
                usedCCPipeline = true;
            }
        }
    }

    /**
     * Returns false if any check fails but keeps going, so every problem in one pipeline is logged
     * at once. A null manager fails twice: once in the null checks here, and again because the
     * matching validate method returns false when instanceof cannot match null.
     */
    boolean validatePipeline(final @NotNull PipelineEntity pipeline) {

        boolean isValid = true;

        if (pipeline.getAuthenticationManager() == null) {
            logger.warn("Could not validate configuration of pipeline with name \"{}\". No authentication-manager is configured. Pipeline is disabled.",
                    pipeline.getName());
            isValid = false;
        }

        if (pipeline.getAuthorizationManager() == null) {
            logger.warn("Could not validate configuration of pipeline with name \"{}\". No authorization-manager is configured. Pipeline is disabled.",
                    pipeline.getName());
            isValid = false;
        }

        // Non-short-circuit & makes both manager validators run and log even when isValid is
        // already false.
        isValid = isValid & validateAuthenticationManager(pipeline.getAuthenticationManager()) & validateAuthorizationManager(pipeline.getAuthorizationManager());

        if (pipeline instanceof ListenerPipelineEntity) {
            final ListenerPipelineEntity listenerPipeline = (ListenerPipelineEntity) pipeline;

            final List<PreprocessorEntity> authenticationPreprocessors = listenerPipeline.getAuthenticationPreprocessors();
            // An empty authentication preprocessor list is filled in place with the default plain
            // preprocessor. The stored configuration changes, and that list must be modifiable.
            if (authenticationPreprocessors.isEmpty()) {
                authenticationPreprocessors.add(PlainPreprocessorEntity.getDefaultPreprocessor());
            }

            for (final PreprocessorEntity preprocessor : authenticationPreprocessors) {
                // Compound &= still evaluates validate for every preprocessor, so each one is
                // checked and logs its own problems.
                isValid &= preprocessorValidator.validate(preprocessor);
            }

            for (final PreprocessorEntity preprocessor : listenerPipeline.getAuthorizationPreprocessors()) {
                isValid &= preprocessorValidator.validate(preprocessor);
            }

            // One summary error naming the listener follows the individual warnings.
            if (!isValid) {
                logger.error("Could not validate configuration of pipeline with name \"{}\" for listener \"{}\". Pipeline is disabled.",
                        listenerPipeline.getName(), listenerPipeline.getListener());
            }
        } else if (pipeline instanceof ControlCenterPipelineEntity) {
            // Control-center pipelines need managers implementing SuitableForCC, and a null
            // manager also fails this test. Pipelines of any other subtype get only the manager
            // checks above.
            if (!(pipeline.getAuthenticationManager() instanceof SuitableForCC)) {
                logger.warn("The control-center-pipeline with name \"{}\" has an incompatible authentication-manager. Pipeline is disabled.",
                        pipeline.getName());
                isValid = false;
            }

            if (!(pipeline.getAuthorizationManager() instanceof SuitableForCC)) {
                logger.warn("The control-center-pipeline with name \"{}\" has an incompatible authorization-manager. Pipeline is disabled.",
                        pipeline.getName());
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Accepts SQL, allow-all and LDAP authorization managers; any other type, and null, returns
     * false without a log line of its own. SQL and LDAP managers fail only when no realm is
     * linked. Having neither key flag set logs a warning but still returns true.
     */
    private boolean validateAuthorizationManager(final @Nullable AuthorizationManagerEntity authorizationManager) {

        if (authorizationManager instanceof SqlAuthorizationManagerEntity) {
            final SqlAuthorizationManagerEntity sqlAuthorizationManager = (SqlAuthorizationManagerEntity) authorizationManager;
            if (sqlAuthorizationManager.getRealmEntity() == null) {
                logger.warn("Could not find realm for sql-authorization-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.",
                        authorizationManager.getName());

                return false;
            }

            if (!sqlAuthorizationManager.isUseKey() && !sqlAuthorizationManager.isUseRoleKey()) {
                logger.warn("Neither \"use-authorization-key\" nor \"use-authorization-role-key\" is configured for sql-authorization-manager \"{}\". This will lead to clients "
                        + "or users without permissions.", sqlAuthorizationManager.getName());
            }

            return true;
        } else if (authorizationManager instanceof AllowAllAuthorizationManagerEntity) {
            return true;
        } else if (authorizationManager instanceof LdapAuthorizationManagerEntity) {
            final LdapAuthorizationManagerEntity ldapAuthorizationManager = (LdapAuthorizationManagerEntity) authorizationManager;

            if (ldapAuthorizationManager.getRealmEntity() == null) {
                logger.warn("Could not find realm for ldap-authorization-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.",
                        authorizationManager.getName());

                return false;
            }

            if (!ldapAuthorizationManager.isUseKey() && !ldapAuthorizationManager.isUseRoleKey()) {
                logger.warn("Neither \"use-authorization-key\" nor \"use-authorization-role-key\" is configured for ldap-authorization-manager \"{}\". This will lead to clients or "
                        + "users without permissions.", ldapAuthorizationManager.getName());
            }

            return true;
        }

        return false;
    }

    /**
     * Accepts SQL, JWT, LDAP and allow-all authentication managers; any other type, and null,
     * returns false silently. The three realm-backed kinds fail when no realm is linked.
     */
    private boolean validateAuthenticationManager(final @Nullable AuthenticationManagerEntity authenticationManager) {
        if (authenticationManager instanceof SqlAuthenticationManagerEntity) {
            if (((SqlAuthenticationManagerEntity) authenticationManager).getRealmEntity() == null) {
                logger.warn("Could not find realm for sql-authentication-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.",
                        authenticationManager.getName());
                return false;
            }

            return true;
        } else if (authenticationManager instanceof JwtAuthenticationManagerEntity) {
            if (((JwtAuthenticationManagerEntity) authenticationManager).getRealmEntity() == null) {
                logger.warn("Could not find realm for jwt-authentication-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.",
                        authenticationManager.getName());
                return false;
            }

            // getValidation and getIntrospection are dereferenced without null checks, so both
            // must be present for a JWT manager.
            final JwtAuthenticationManagerEntity.Introspection introspection =
                    ((JwtAuthenticationManagerEntity) authenticationManager).getValidation().getIntrospection();

            // A percentage such as 1.5 or -0.2 only logs a warning. The value is not changed here,
            // and the manager still passes.
            if (introspection.getPercentage() < 0.0 || introspection.getPercentage() > 1.0) {
                logger.warn("Introspection sampling rate for jwt-authentication-manager \"{}\" is not in range [0..1]. Rate will be truncated.",
                        authenticationManager.getName());
            }

            return true;
        } else if (authenticationManager instanceof LdapAuthenticationManagerEntity) {
            if (((LdapAuthenticationManagerEntity) authenticationManager).getRealmEntity() == null) {
                logger.warn("Could not find realm for ldap-authentication-manager {}. Is the right realm type linked? This disables the containing pipeline.",
                        authenticationManager.getName());
                return false;
            }

            return true;
        } else if (authenticationManager instanceof AllowAllAuthenticationManagerEntity) {
            return true;
        }

        return false;
    }
}
