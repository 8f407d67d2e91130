/*
 * Turns a compact JWT, given as text or bytes, into a jose4j JwtContext without checking any claim
 * or signature. Malformed input yields null instead of an exception, and each successful parse
 * increments a shared counter.
 */
package app.jwt2;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.crypto.Codec;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JwtParser {
    private static final @NotNull Logger logger = LoggerFactory.getLogger(JwtParser.class);

    private final @NotNull JwtConsumer jwtConsumer;

    private final @NotNull Counter parsedCounter;

    @Inject
    public JwtParser(
            final @NotNull MetricRegistry registry) {

        this.parsedCounter = registry.counter("com.hivemq.extensions.ese.jwt.parsed.total");

        // With all validators and signature verification skipped, process only splits and decodes
        // the token, so an expired or unsigned token still parses.
        this.jwtConsumer = new JwtConsumerBuilder().setSkipAllValidators().setSkipSignatureVerification().build();
    }

    public @Nullable JwtContext parse(final @NotNull String jwt) {
        Preconditions.checkNotNull(jwt, "JWT must not be null");
        try {
            final JwtContext rawJwt = this.jwtConsumer.process(jwt);
            parsedCounter.inc();
            return rawJwt;
        } catch (final InvalidJwtException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("An invalid JWT was sent. Original exception: ", e);
            }
            return null;
        }
    }

    /**
     * The bytes are converted to a string with Codec's UTF8 setting before the same string parse,
     * so both overloads share the counter.
     */
    public @Nullable JwtContext parse(final @NotNull byte[] source) {
        Preconditions.checkNotNull(source, "JWT must not be null");
        return parse(Codec.encode(source, Codec.UTF8));
    }

}
