/*
 * Checks a token's claims against a configured list of name and expected-value pairs. Placeholders
 * in the expected values are first filled from the auth lookup. validate walks the list in order
 * and stops at the first mismatch, logging the token id and the claim name. An empty list passes
 * every token.
 */
package jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.CustomClaim;

import config.TopicPermissionResolver;

import java.util.List;

import org.apache.commons.text.StringSubstitutor;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.spi.Lookup;
import security.support.JwtClaimReader;

/**
 * Every configured claim must be present in the token with the configured value (a list claim
 * must contain it). Configured values may hold ${variable} placeholders.
 */
public class CustomClaimsValidator {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(CustomClaimsValidator.class);

    private final @NotNull List<CustomClaim> customClaims;

    public CustomClaimsValidator(final @NotNull List<CustomClaim> customClaims) {
        this.customClaims = customClaims;
    }

    public boolean validate(final @NotNull JwtContext jwtContext, final @NotNull Lookup<?, ?> context) {
        // One substitutor per call, built from this lookup, serves all the claims.
        final StringSubstitutor substitutor = TopicPermissionResolver.createSubstitutor(context);
        for (final CustomClaim claim : customClaims) {
            final String expected = substitutor.replace(claim.getValue());
            final Object value = jwtContext.getJwtClaims().getClaimValue(claim.getName());
            // A list claim matches when the string form of any element equals the expected value,
            // e.g. ["a","b"] matches "b". A scalar is compared through String.valueOf, so a
            // numeric 5 matches "5". A missing claim (null) does not match.
            final boolean matches = value instanceof List
                    ? ((List<?>) value).stream().map(String::valueOf).anyMatch(expected::equals)
                    : value != null && expected.equals(String.valueOf(value));
            if (!matches) {
                logger.debug("JWT with jti {} does not match the custom claim {}.", JwtClaimReader.getTokenId(jwtContext), claim.getName());
                return false;
            }
        }
        return true;
    }
}
