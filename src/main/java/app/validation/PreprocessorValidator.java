/*
 * Checks each configured preprocessor before use, dispatching on its concrete type to one rule set
 * per kind and returning false as soon as a rule fails, with a warning naming the offending
 * variable or setting. Most rules forbid constant ESE-Variables as write targets and BYTE
 * variables in places the preprocessor handles as text. The plain-transformation check differs: it
 * never returns false, and instead repairs the entity in place by dropping transformations into
 * constants, clearing encodings that have nothing to convert and filling in default encodings.
 * Callers therefore see a plain preprocessor changed after validation.
 */
package app.validation;

import com.google.common.base.CaseFormat;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainTransformationEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.regex.RegexPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.ConcatenationPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.SplitPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509ExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;
import com.hivemq.extensions.security.crypto.Codec;

import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PreprocessorValidator {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(PreprocessorValidator.class);

    @Inject
    public PreprocessorValidator() {
    }

    /**
     * Any type without a branch here is rejected, so a new preprocessor kind fails validation
     * until it gets its own case.
     */
    boolean validate(final @NotNull PreprocessorEntity preprocessor) {
        if (preprocessor instanceof PlainPreprocessorEntity) {
            return validatePlain((PlainPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof RegexPreprocessorEntity) {
            return validateRegex((RegexPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof X509PreprocessorEntity) {
            return validateX509((X509PreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof ConcatenationPreprocessorEntity) {
            return validateConcatenation((ConcatenationPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof SplitPreprocessorEntity) {
            return validateSplit((SplitPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof JwtPreprocessorEntity) {
            return validateJwt((JwtPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof LoggingPreprocessorEntity) {
            return validateLogging((LoggingPreprocessorEntity) preprocessor);
        } else {
            return false;
        }
    }

    /**
     * Each extraction must write a variable of exactly the field's type that is not a constant;
     * the first bad extraction ends the check, and an empty extraction list passes.
     */
    private boolean validateX509(final @NotNull X509PreprocessorEntity x509Preprocessor) {
        for (final X509ExtractionEntity extraction : x509Preprocessor.getExtractions()) {
            final X509ExtractionEntity.X509Field field = extraction.getField();
            final ESEVariable variable = extraction.getVariable();
            if (field.getType() != variable.getType()) {
                LOGGER.warn("Can not extract X.509 field {} of type {} to ESE-Variable {} of type {}. " +
                                "This disables the containing pipeline.",
                        field,
                        field.getType(),
                        variable.getName(),
                        variable.getType());
                return false;
            }
            if (extraction.getVariable().isConstant()) {
                LOGGER.warn("Can not extract X.509 field {} to constant ESE-Variable {}. " +
                        "This disables the containing pipeline.", field, variable.getName());
                return false;
            }
        }
        return true;
    }

    private boolean validateRegex(final @NotNull RegexPreprocessorEntity regexPreprocessor) {
        try {
            // Compiled only to test the syntax and then discarded; a null pattern surfaces as
            // NullPointerException and is handled like a syntax error.
            Pattern.compile(regexPreprocessor.getPattern());
        } catch (PatternSyntaxException | NullPointerException expected) {
            LOGGER.warn("Could not compile pattern \"{}\" for regex-preprocessor. " +
                            "This disables the containing pipeline.", regexPreprocessor.getPattern());
            return false;
        }
        // Every target variable must be writable and not of BYTE type; the first violation stops
        // the loop.
        for (final ESEVariable variable : regexPreprocessor.getVariables()) {
            if (variable.isConstant()) {
                LOGGER.warn("Constant ESE-Variable ${{}} configured in regex-preprocessor. " +
                        "This is not valid and disables the containing pipeline.", variable.getName());
                return false;
            }
            if (variable.getType() == ESEVariable.Type.BYTE) {
                LOGGER.warn("Byte ESE-Variable ${{}} configured in regex-preprocessor. " +
                        "This is not valid and disables the containing pipeline.", variable.getName());
                return false;
            }
        }
        return true;
    }

    private boolean validatePlain(final @NotNull PlainPreprocessorEntity plainPreprocessor) {
        // An explicit iterator is used so rejected transformations can be removed from the list
        // while looping over it.
        final Iterator<PlainTransformationEntity> iterator = plainPreprocessor.getTransformations().iterator();
        while (iterator.hasNext()) {
            final PlainTransformationEntity transformation = iterator.next();
            final Codec encoding = transformation.getEncoding();
            final ESEVariable from = transformation.getFrom();
            final ESEVariable to = transformation.getTo();

            // A write into a constant is removed from the list instead of failing the
            // preprocessor, so validation still returns true.
            if (to.isConstant()) {
                LOGGER.warn("Transformation from ${{}} to ${{}} writes to constant ESE-Variable ${{}}. " +
                        "Transformation is ignored.", from.getName(), to.getName(), to.getName());
                iterator.remove();
            } else {
                // Equal types on both sides mean no conversion, so a configured encoding is
                // cleared to null.
                if (from.getType() == to.getType()) {
                    if (encoding != null) {
                        LOGGER.warn("Encoding {} was set for transformation from ${{}} to ${{}}. " +
                                        "Both ESE-Variables are of type {}, encoding is ignored.",
                                encoding, from.getName(), to.getName(), from.getType());
                        transformation.setEncoding(null);
                    }
                } else {
                    // The default encoding follows the source type only, e.g. a STRING source into
                    // a BYTE target without encoding gets UTF8, a BYTE source into a STRING target
                    // gets BASE64; an explicitly set encoding is kept.
                    if (from.getType() == ESEVariable.Type.STRING) {
                        if (encoding == null) {
                            LOGGER.warn("No encoding was set for transformation from ${{}} of type {} to ${{}} of " +
                                            "type {}. Encoding {} is used.",
                                    from.getName(),
                                    from.getType(),
                                    to.getName(),
                                    to.getType(),
                                    Codec.UTF8);

                            transformation.setEncoding(Codec.UTF8);
                        }
                    } else if (from.getType() == ESEVariable.Type.BYTE) {
                        if (encoding == null) {
                            LOGGER.warn("No encoding was set for transformation from ${{}} of type {} to ${{}} of " +
                                            "type {}. Encoding {} is used.",
                                    from.getName(),
                                    from.getType(),
                                    to.getName(),
                                    to.getType(),
                                    Codec.BASE64);

                            transformation.setEncoding(Codec.BASE64);
                        }
                    } else {
                        // Reached when the types differ and the source is neither STRING nor BYTE;
                        // this throws instead of returning false.
                        throw new IllegalStateException();
                    }
                }
            }
        }
        // This check only repairs the entity or throws, so it returns true whenever it completes.
        return true;
    }

    /**
     * The target must be writable and not BYTE; sources may be constants, but none of them may be
     * BYTE.
     */
    private boolean validateConcatenation(final @NotNull ConcatenationPreprocessorEntity concatenationPreprocessor) {
        final ESEVariable variable = concatenationPreprocessor.to();
        if (variable.isConstant()) {
            LOGGER.warn("Constant ESE-Variable ${{}} configured in 'to' field of the concatenation-preprocessor. " +
                            "This is not valid and disables the containing pipeline.",
                    variable.getName());
            return false;
        } else if (variable.getType() == ESEVariable.Type.BYTE) {
            LOGGER.warn("Byte ESE-Variable ${{}} configured in 'to' field of the concatenation-preprocessor. " +
                            "This is not valid and disables the containing pipeline.",
                    variable.getName());
            return false;
        }
        for (final ESEVariable var : concatenationPreprocessor.from()) {
            if (var.getType() == ESEVariable.Type.BYTE) {
                LOGGER.warn("Byte ESE-Variable ${{}} configured in a 'from' field of the concatenation-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        var.getName());
                return false;
            }
        }
        return true;
    }

    private boolean validateSplit(final @NotNull SplitPreprocessorEntity splitPreprocessor) {
        // Both delimiters must be non-empty and are checked before any variable.
        if (splitPreprocessor.getPostfix().isEmpty()) {
            LOGGER.warn("Empty String configured as split-processor postfix. " +
                    "This is not valid and disables the containing pipeline.");
            return false;
        }
        if (splitPreprocessor.getPrefix().isEmpty()) {
            LOGGER.warn("Empty String configured as split-processor prefix. " +
                    "This is not valid and disables the containing pipeline.");
            return false;
        }
        // The source may be a constant but not BYTE; each target must be neither constant nor
        // BYTE.
        final ESEVariable fromVar = splitPreprocessor.from();
        if (fromVar.getType() == ESEVariable.Type.BYTE) {
            LOGGER.warn("Byte ESE-Variable ${{}} configured in 'from' field of the split-preprocessor. " +
                            "This is not valid and disables the containing pipeline.",
                    fromVar.getName());
            return false;
        }
        for (final ESEVariable var : splitPreprocessor.to()) {
            if (var.isConstant()) {
                LOGGER.warn("Constant ESE-Variable ${{}} configured in a 'to' field of the split-preprocessor. " +
                        "This is not valid and disables the containing pipeline.", var.getName());
                return false;
            }
            if (var.getType() == ESEVariable.Type.BYTE) {
                LOGGER.warn("Byte ESE-Variable ${{}} configured in a 'to' field of the split-preprocessor. " +
                        "This is not valid and disables the containing pipeline.", var.getName());
                return false;
            }
        }
        return true;
    }

    private boolean validateJwt(final @NotNull JwtPreprocessorEntity jwtPreprocessor) {
        // A missing source is the only check on the preprocessor itself; every extraction target
        // must then be a non-constant STRING variable.
        if (jwtPreprocessor.getSource() == null) {
            LOGGER.warn("Source ESEVariable not configured in jwt-preprocessor. " +
                    "This is not valid and disables the containing pipeline.");
            return false;
        }
        for (final JwtExtractionEntity extraction : jwtPreprocessor.getExtractions()) {
            final ESEVariable variable = extraction.getVariable();
            if (variable.isConstant()) {
                LOGGER.warn("Constant ESE-Variable ${{}} configured in a target variable field of the " +
                                "jwt-preprocessor. This is not valid and disables the containing pipeline.",
                        variable.getName());
                return false;
            }
            if (variable.getType() != ESEVariable.Type.STRING) {
                LOGGER.warn("{} ESE-Variable ${{}} configured in a target variable field of the " +
                                "jwt-preprocessor. This is not valid and disables the containing pipeline.",
                        CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, variable.getType().name()),
                        variable.getName());
                return false;
            }
        }
        return true;
    }

    private boolean validateLogging(final @NotNull LoggingPreprocessorEntity loggingPreprocessor) {
        // Both the logger name and the message are required; only null is rejected, an empty
        // string passes.
        if (loggingPreprocessor.getName() == null) {
            LOGGER.warn("Logger name not configured in logging-preprocessor. " +
                    "This is not valid and disables the containing pipeline.");
            return false;
        }
        if (loggingPreprocessor.getMessage() == null) {
            LOGGER.warn("Log message not configured in logging-preprocessor. " +
                    "This is not valid and disables the containing pipeline.");
            return false;
        }
        return true;
    }
}
