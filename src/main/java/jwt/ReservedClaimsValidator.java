package jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.ReservedClaims;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Scope;

import config.TopicPermissionResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringSubstitutor;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.spi.Lookup;
import security.support.FunctionUtils;
import security.support.JwtClaimReader;

/**
 * Checks the configured reserved claims (aud, sub, iss, scope) against the token. A claim that is
 * not configured is not checked. Configured values may hold ${variable} placeholders, substituted
 * from the auth context as topic permissions are.
 */
public class ReservedClaimsValidator {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(ReservedClaimsValidator.class);

    private final @NotNull ReservedClaims reservedClaims;

    public ReservedClaimsValidator(final @NotNull ReservedClaims reservedClaims) {
        this.reservedClaims = reservedClaims;
    }

    public @NotNull ValidationResult validate(final @NotNull JwtContext jwtContext, final @NotNull Lookup<?, ?> context) {
        final StringSubstitutor substitutor = TopicPermissionResolver.createSubstitutor(context);
        final JwtClaims claims = jwtContext.getJwtClaims();

        // aud may be a string or a list in the token; the configured audience must be one of them.
        if (reservedClaims.getAud() != null && !FunctionUtils.tryApply(claims, JwtClaims::getAudience)
                .map(audience -> audience.contains(substitutor.replace(reservedClaims.getAud()))).orElse(false)) {
            return invalid(jwtContext, "aud");
        }

        String subject = null;
        if (reservedClaims.getSub() != null) {
            subject = substitutor.replace(reservedClaims.getSub());
            if (!subject.equals(JwtClaimReader.getSubject(jwtContext).orElse(null))) {
                return invalid(jwtContext, "sub");
            }
        }

        // The token's issuer must be one of the configured issuers.
        if (reservedClaims.getIss() != null) {
            final String issuer = FunctionUtils.tryApply(claims, JwtClaims::getIssuer).orElse(null);
            if (reservedClaims.getIss().stream().map(substitutor::replace).noneMatch(iss -> iss.equals(issuer))) {
                return invalid(jwtContext, "iss");
            }
        }

        // The token's scopes are read from the scope claim, or from the claim named by alt when
        // the token has no scope claim; a string value is split on whitespace as in OAuth 2.0. The
        // first configured scope that the token holds is the validated scope (the role). A scope
        // element without values checks nothing.
        String scope = null;
        final Scope configuredScope = reservedClaims.getScope();
        if (configuredScope != null && !configuredScope.getValue().isEmpty()) {
            final List<String> tokenScopes = new ArrayList<>();
            final String claimName = !claims.hasClaim("scope") && configuredScope.getAlt() != null ? configuredScope.getAlt() : "scope";
            final Object value = claims.getClaimValue(claimName);
            for (final Object entry : value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value)) {
                tokenScopes.addAll(List.of(String.valueOf(entry).trim().split("\\s+")));
            }
            scope = configuredScope.getValue().stream().map(substitutor::replace).filter(tokenScopes::contains).findFirst().orElse(null);
            if (scope == null) {
                return invalid(jwtContext, "scope");
            }
        }
        return new ValidationResult(true, subject, scope);
    }

    private static @NotNull ValidationResult invalid(final @NotNull JwtContext jwtContext, final @NotNull String claim) {
        if (logger.isDebugEnabled()) {
            logger.debug("JWT with jti {} does not match the configured reserved claim {}.", JwtClaimReader.getTokenId(jwtContext), claim);
        }
        return new ValidationResult(false, null, null);
    }

    /**
     * Whether the reserved claims match, with the validated subject and scope (null when that claim
     * is not configured).
     */
    public static class ValidationResult {
        public final boolean valid;
        public final @Nullable String subject;
        public final @Nullable String scope;

        ValidationResult(final boolean valid, final @Nullable String subject, final @Nullable String scope) {
            this.valid = valid;
            this.subject = subject;
            this.scope = scope;
        }
    }
}
