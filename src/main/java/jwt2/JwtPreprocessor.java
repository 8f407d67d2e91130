/*
 * Turns a JWT held in a configured source variable into values of other variables of a
 * SimpleAuthContext. preprocess reads the source as a string or byte variable and parses it with
 * the JwtParser. When that yields a JwtContext, it hands the token and the context to a processor
 * function; in every other case the context comes back untouched. The Builder assembles that
 * function from one step per extractClaim call, combined through FunctionUtils.chain and starting
 * from a step that returns the context as is. All work runs synchronously, so every returned
 * future is already complete.
 */
package jwt2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import app.jwt2.JwtParser;
import app.preprocess.VariableProcessor;

import config.SimpleAuthContext;

import convert.Enclosing;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import lookup.ByteVariable;
import lookup.StringVariable;
import lookup.Variable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.spi.Lookup;
import security.support.FunctionUtils;
import security.support.JwtClaimReader;

/**
 * The private constructor takes sourceVariable, parser and processor in field order. build passes
 * the builder's source as sourceVariable.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class JwtPreprocessor implements VariableProcessor {
    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(JwtPreprocessor.class);

    /**
     * Only its type and name are read: the type picks how the value is fetched and parsed, and the
     * name is looked up in the context on each call.
     */
    @NotNull
    private final ESEVariable sourceVariable;
    @NotNull
    private final JwtParser parser;

    /**
     * Built by the Builder; it receives the parsed token and the context and returns the context
     * that completes the future.
     */
    @NotNull
    private final BiFunction<JwtContext, SimpleAuthContext, SimpleAuthContext> processor;

    /**
     * Returns the given context unchanged when the source type is neither STRING nor BYTE, when
     * the variable holds null, or when parsing yields null; the processor runs only after a
     * successful parse. Exceptions thrown by find, the parser or the processor are not caught, so
     * they leave this method instead of failing the future.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public CompletableFuture<SimpleAuthContext> preprocess(@NotNull final SimpleAuthContext authContext) {
        final JwtContext jwtContext;

        if (sourceVariable.getType() == ESEVariable.Type.STRING) {
            final Variable variable = authContext.find(sourceVariable.getName());

            // The assert is checked only when assertions are enabled; otherwise a variable of
            // another type fails at the cast below with a ClassCastException.
            assert variable instanceof StringVariable;

            final StringVariable stringVariable = (StringVariable) variable;

            final String value = stringVariable.getValue();

            if (value == null) {
                logger.warn("Source variable \"{}\" for jwt-preprocessor did not contain a value.", sourceVariable.getName());
                return CompletableFuture.completedFuture(authContext);
            }

            // A null result from the parser is handled once, after both branches.
            jwtContext = parser.parse(value);
        } else if (sourceVariable.getType() == ESEVariable.Type.BYTE) {
            final Variable variable = authContext.find(sourceVariable.getName());

            assert variable instanceof ByteVariable;

            final ByteVariable byteVariable = (ByteVariable) variable;

            final byte[] value = byteVariable.getValue();

            if (value == null) {
                logger.warn("Source variable \"{}\" for jwt-preprocessor did not contain a value.", sourceVariable.getName());
                return CompletableFuture.completedFuture(authContext);
            }

            // Raw bytes go to the parser's byte overload, and the outcome is checked the same way
            // as for strings.
            jwtContext = parser.parse(value);
        } else {
            // Any other source type is not read at all.
            return CompletableFuture.completedFuture(authContext);
        }

        if (null == jwtContext) {
            logger.warn("Source variable \"{}\" for jwt-preprocessor could not be parsed into a JWT.", sourceVariable.getName());
            return CompletableFuture.completedFuture(authContext);
        }

        return CompletableFuture.completedFuture(processor.apply(jwtContext, authContext));
    }

    /**
     * Only the parser, enclosing and source are fixed here; claim steps are added on the returned
     * Builder before build.
     */
    @NotNull
    public static JwtPreprocessor.Builder builder(@NotNull final JwtParser parser,
                                                  @NotNull final Enclosing enclosing,
                                                  @NotNull final ESEVariable source) {
        return new Builder(parser, enclosing, source);
    }

    @Override
    @NotNull
    public CompletableFuture processVariables(@NotNull Lookup lookup) {
        // The lookup handed in must be a SimpleAuthContext, or the cast throws ClassCastException.
        return preprocess((SimpleAuthContext) lookup);
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @RequiredArgsConstructor
    public static class Builder {
        @NotNull
        private final JwtParser parser;

        @NotNull
        private final Enclosing enclosing;

        @NotNull
        private final ESEVariable source;

        /**
         * Identity start, so a builder with no extractClaim call builds a preprocessor that parses
         * the token but changes nothing.
         */
        @NotNull
        private BiFunction<JwtContext, SimpleAuthContext, SimpleAuthContext> processor = (jwtContext, authContext) -> authContext;

        /**
         * The target names the variable that receives the claim. A claim that is absent, or for
         * which JwtClaimReader yields nothing, leaves that variable unchanged.
         */
        @NotNull
        public Builder extractClaim(@NotNull final String claimName, @NotNull final ESEVariable target) {
            // Each call adds one more step to the processor, so several claims can be copied into
            // several targets from the same parsed token.
            processor = FunctionUtils.chain(
                    processor,
                    (jwtContext, authContext) -> {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Extracting claim \"{}\" from JWT with jti \"{}\" and storing it in ESEVariable \"{}\".",
                                    claimName,
                                    JwtClaimReader.getTokenId(jwtContext),
                                    target.getName());
                        }

                        final JwtClaims claims = jwtContext.getJwtClaims();

                        if (!claims.hasClaim(claimName)) {
                            logger.debug("Could not extract claim \"{}\" from JWT with jti \"{}\". Claim not present.",
                                    claimName,
                                    JwtClaimReader.getTokenId(jwtContext));

                            return authContext;
                        }

                        // The builder's enclosing is handed to the reader together with the claim
                        // name and token, and the reader's result is what gets stored.
                        final Optional<String> optionalClaim = JwtClaimReader.getClaim(claimName, jwtContext, enclosing);

                        if (optionalClaim.isEmpty()) {
                            logger.debug("Could not extract claim \"{}\" from JWT with jti \"{}\". Claim not of type String or StringArray.",
                                    claimName,
                                    JwtClaimReader.getTokenId(jwtContext));
                            return authContext;
                        }

                        final String claim = optionalClaim.get();
                        final Variable variable = authContext.find(target.getName());

                        // The target must resolve to a StringVariable; as above, the assert runs
                        // only with assertions enabled.
                        assert variable instanceof StringVariable;

                        ((StringVariable) variable).setValue(claim);

                        return authContext;
                    });

            return this;
        }

        @NotNull
        public JwtPreprocessor build(){
            // The enclosing is not stored in the preprocessor; it lives only inside the steps that
            // captured it.
            return new JwtPreprocessor(source, parser, processor);
        }
    }
}
