package jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.ExpGrace;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.support.FunctionUtils;
import security.support.JwtClaimReader;

/**
 * The token must carry exp and is valid until exp plus the configured grace in seconds.
 */
public class ExpirationValidator {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(ExpirationValidator.class);

    private final @NotNull ExpGrace expGrace;

    public ExpirationValidator(final @NotNull ExpGrace expGrace) {
        this.expGrace = expGrace;
    }

    public @NotNull ValidationResult validate(final @NotNull JwtContext jwtContext) {
        final NumericDate exp = FunctionUtils.tryApply(jwtContext.getJwtClaims(), JwtClaims::getExpirationTime).orElse(null);
        if (exp == null) {
            logger.debug("JWT with jti {} carries no exp claim.", JwtClaimReader.getTokenId(jwtContext));
            return new ValidationResult(false, 0);
        }
        // The end of the grace is also when a client is disconnected with disconnect-after-expiry.
        final long expirationTime = (exp.getValue() + expGrace.get()) * 1000;
        if (System.currentTimeMillis() > expirationTime) {
            logger.debug("JWT with jti {} expired.", JwtClaimReader.getTokenId(jwtContext));
            return new ValidationResult(false, expirationTime);
        }
        return new ValidationResult(true, expirationTime);
    }

    /**
     * Whether the token is within its lifetime plus grace, and when that ends (epoch milliseconds).
     */
    public static class ValidationResult {
        public final boolean valid;
        public final long expirationTime;

        ValidationResult(final boolean valid, final long expirationTime) {
            this.valid = valid;
            this.expirationTime = expirationTime;
        }
    }
}
