/*
 * Renders a text template by filling its placeholders from an auth context's variables, then
 * writes the result to a named logger at a configured level. Substitution runs only when that
 * level is enabled on the target logger, so nothing is looked up otherwise. String variables are
 * inserted as they are, and byte variables are encoded with the configured codec. The context is
 * returned unchanged in a completed future.
 */
package logging;

import config.SimpleAuthContext;

import lookup.ByteVariable;
import lookup.StringVariable;
import lookup.Variable;

import security.spi.Lookup;

import app.preprocess.VariableProcessor;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity.Level;
import com.hivemq.extensions.security.crypto.Codec;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingPreprocessor implements VariableProcessor {

    private static final Logger logger = LoggerFactory.getLogger(LoggingPreprocessor.class);
    private @NotNull final String template;
    private @NotNull final Level level;
    private @NotNull final Logger targetLogger;
    private @NotNull final Codec codec;

    public LoggingPreprocessor(@Nullable final String loggerName, @NotNull final String template, @NotNull final Level level, @NotNull final Codec codec) {
        this.template = template;
        this.level = level;
        this.codec = codec;
        // Resolved once per instance; the class's own logger is kept separate and reports
        // undefined variables used in the template.
        this.targetLogger = LoggerFactory.getLogger(loggerName);
    }

    public @NotNull CompletableFuture<SimpleAuthContext> substitute(@NotNull final SimpleAuthContext context) {
        if(Level.isLevelEnabled(level, targetLogger)) {
            //Variables without content are only replaced by nothing
            final String substitutedTemplate = new StringSubstitutor(variableName -> {
                // Returning null leaves the placeholder unreplaced, which is how StringSubstitutor
                // treats unresolved names, while an empty string erases it. Example: for
                // "user=${u}", an undefined u stays as "user=${u}", but a defined u with a null
                // value gives "user=".
                if(variableName == null) {
                    return null;
                }
                final Variable variable = context.find(variableName);
                if(variable == null) {
                    logger.warn("Only defined variables can be used for substitution, but variable {} was used.", variableName);
                    return null;
                }
                if(variable.getRawValue() == null) {
                    return "";
                }
                if(variable instanceof StringVariable) {
                    return ((StringVariable) variable).getValue();
                }
                else if(variable instanceof ByteVariable) {
                    return Codec.encode(((ByteVariable) variable).getValue(), codec);
                }
                else {
                    return "";
                }
            }).replace(template);
            Level.logWithLevel(level, substitutedTemplate, targetLogger);
        }
        return CompletableFuture.completedFuture(context);
    }


    @Override
    @NotNull
    public CompletableFuture processVariables(@NotNull Lookup lookup) {
        // The cast means callers must pass a SimpleAuthContext, or a ClassCastException is thrown.
        return this.substitute((SimpleAuthContext) lookup);
    }
}
