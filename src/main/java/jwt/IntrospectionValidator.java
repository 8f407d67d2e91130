package jwt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Introspection;
import com.hivemq.extensions.security.realm.jwt.introspection.model.IntrospectionResponse;

import app.jwt.introspection.IntrospectionClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.support.JwtClaimReader;

/**
 * When introspection is enabled, posts the sampled share of tokens to the realm's introspection
 * endpoint. A token passes only on HTTP 200 with a body whose active is true; tokens that are not
 * sampled, and all tokens while introspection is disabled, pass.
 */
public class IntrospectionValidator {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(IntrospectionValidator.class);

    private final @NotNull Introspection introspection;
    private final @NotNull IntrospectionClient client;
    private final @NotNull ObjectMapper objectMapper;

    public IntrospectionValidator(final @NotNull Introspection introspection,
                                  final @NotNull IntrospectionClient client,
                                  final @NotNull ObjectMapper objectMapper) {
        this.introspection = introspection;
        this.client = client;
        this.objectMapper = objectMapper;
    }

    public @NotNull CompletableFuture<Boolean> validate(final @NotNull JwtContext jwtContext) {
        // The sampling share is kept within 0 (none) and 1 (every token).
        final double sampling = Math.min(1, Math.max(0, introspection.getPercentage()));
        if (!introspection.get() || ThreadLocalRandom.current().nextDouble() >= sampling) {
            return CompletableFuture.completedFuture(true);
        }
        return client.introspect(jwtContext.getJwt()).thenApply(response -> {
            if (response == null || response.getReturnCode() != 200) {
                logger.debug("Introspection of JWT with jti {} at {} failed: {}.", JwtClaimReader.getTokenId(jwtContext), client.getIntrospectionEndpoint(), response);
                return false;
            }
            try {
                return objectMapper.readValue(response.getContent(), IntrospectionResponse.class).isActive();
            } catch (final Exception e) {
                logger.debug("Introspection response for JWT with jti {} could not be read.", JwtClaimReader.getTokenId(jwtContext), e);
                return false;
            }
        });
    }
}
