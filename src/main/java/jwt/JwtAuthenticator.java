/*
 * Checks the signature of a JWT against a key chosen from a JSON Web Key Set. verify parses the
 * token's compact serialization, picks a verification key for the JWS header from the current key
 * set, and then checks the signature. Each failing step logs at debug with the token's jti and
 * makes verify return false. No exception from these steps reaches the caller.
 */
package jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.inject.Provider;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.VerificationJwkSelector;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.support.JwtClaimReader;

/**
 * JwtAuthenticator provides a method to verify a JWS.
 */
public class JwtAuthenticator {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(JwtAuthenticator.class);

    /**
     * Queried on every key selection, so the keys used can change between calls without rebuilding
     * the authenticator.
     */
    @NotNull
    private final Provider<JsonWebKeySet> keySetProvider;

    /**
     * One jose4j selector is created per authenticator and reused for every verification.
     */
    @NotNull
    private final VerificationJwkSelector selector;

    public JwtAuthenticator(@NotNull final Provider<JsonWebKeySet> keySetProvider) {
        this.selector = new VerificationJwkSelector();
        this.keySetProvider = keySetProvider;
    }

    /**
     * Verifies a JWT
     *
     * @param jwtContext the JwtContext to parse a JWS
     * @return {@code false} if the verification was not successful
     */
    public boolean verify(@NotNull final JwtContext jwtContext) {
        // Step one: a null here means the serialization was malformed, and there is nothing to
        // verify.
        final JsonWebSignature jws = parseSignature(jwtContext);
        if (jws == null) {
            return false;
        }

        // Step two: a null here means no key in the set fits this signature, or the selection
        // itself failed.
        final JsonWebKey key = selectKey(jws, jwtContext);
        if (key == null) {
            return false;
        }

        // The key must be set before verifySignature. That check uses whatever key the JWS holds.
        jws.setKey(key.getKey());

        try {
            // A false result and a JoseException both lead to false. They differ only in the debug
            // message.
            if (!jws.verifySignature()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "An invalid JWT with jti {} was sent by a client. The signature could not be verified.",
                            JwtClaimReader.getTokenId(jwtContext));
                }
                return false;
            }
        } catch (final JoseException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "An invalid JWT with jti {} was sent by a client. The signature could not be verified. Original exception:",
                        JwtClaimReader.getTokenId(jwtContext),
                        e.fillInStackTrace());
            }
            return false;
        }

        return true;
    }

    @Nullable
    private JsonWebSignature parseSignature(@NotNull final JwtContext jwtContext) {
        final JsonWebSignature jws = new JsonWebSignature();
        final String jwt = jwtContext.getJwt();
        try {
            jws.setCompactSerialization(jwt);
            return jws;
        } catch (final JoseException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "An invalid JWT with jti {} was sent by s client. The JWS was malformed. Original exception: ",
                        JwtClaimReader.getTokenId(jwtContext),
                        e.fillInStackTrace());
            }
            return null;
        }
    }

    @Nullable
    private JsonWebKey selectKey(
            @NotNull final JsonWebSignature jws,
            @NotNull final JwtContext jwtContext) {
        JsonWebKey key;
        try {
            // The key set is fetched fresh for this token. An exception from the provider other
            // than JoseException is not caught here.
            final JsonWebKeySet keySet = keySetProvider.get();
            // jose4j picks a key from the JWS header. Null means no candidate matched, which is
            // handled below apart from the exception path.
            key = selector.select(jws, keySet.getJsonWebKeys());
        } catch (final JoseException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not select JsonWebKey for the JWT with jti {} the client sent. Original exception: ",
                        JwtClaimReader.getTokenId(jwtContext),
                        e.fillInStackTrace());
            }
            return null;
        }
        if (key == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Could not select JsonWebKey for the JWT with jti {} the client sent.",
                        JwtClaimReader.getTokenId(jwtContext));
            }
            return null;
        }
        return key;
    }
}
