/*
 * Turns a configured list of preprocessor entities into one asynchronous VariableProcessor over a
 * SimpleAuthContext. createProcessors maps each entity, by its runtime type, to a processor built
 * by a per-type helper and keeps configuration order. buildChain then links those processors so
 * each one receives the context returned by the one before it. The injected executor runs every
 * step after the first.
 */
package app.preprocess;

import config.SimpleAuthContext;

import app.jwt2.JwtParser;

import com.google.common.collect.ImmutableList;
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

import encoding.CodecChain;
import jwt2.JwtPreprocessor;
import logging.LoggingPreprocessor;
import regex.RegexExtractor;
import transform.VariableConcatenator;
import transform.VariableSplitter;
import x509.X509Preprocessor;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreprocessorChain {

    /**
     * Runs the second and later steps of each chain, while the first step runs on whichever thread
     * calls the returned processor.
     */
    private final @NotNull ExecutorService executor;
    /**
     * Passed to every JWT processor this class builds.
     */
    private final @NotNull JwtParser jwtParser;

    @Inject
    public PreprocessorChain(final @NotNull ExecutorService executor,
                             final @NotNull JwtParser jwtParser) {
        this.executor = executor;
        this.jwtParser = jwtParser;
    }

    /**
     * The processors are built once here, so the same instances serve every context the returned
     * processor is later called with.
     */
    public @NotNull VariableProcessor<SimpleAuthContext> buildChain(final @NotNull List<PreprocessorEntity> preprocessors) {
        final ImmutableList<VariableProcessor<SimpleAuthContext>> processors = createProcessors(preprocessors);
        //in case there is no preprocessor configured
        if (processors.isEmpty()) {
            // The context passes through unchanged, in a future that is already complete.
            return variableStore -> CompletableFuture.completedFuture(variableStore);
        }
        final VariableProcessor<SimpleAuthContext> first = processors.get(0);
        // Holds every processor but the first, so for a single configured processor it is empty
        // and the loop below adds no stage.
        final ImmutableList<VariableProcessor<SimpleAuthContext>> pipeline = processors.subList(1, processors.size());
        return variableStore -> {
            // The first processor is invoked directly on the caller's thread, so an exception it
            // throws escapes before any future is returned.
            CompletableFuture<SimpleAuthContext> future = first.processVariables(variableStore);
            for (VariableProcessor<SimpleAuthContext> remaining : pipeline) {
                // Each later processor is composed onto the previous future and runs on the
                // executor with that stage's result. For example, [plain, regex, logging] runs
                // plain at once, then regex, then logging, each on the executor. If a stage fails,
                // the later stages are skipped and the returned future fails as well.
                future = future.thenComposeAsync(remaining::processVariables, executor);
            }
            return future;
        };
    }

    /**
     * The first matching instanceof check picks the helper for each entity. Entities of any other
     * type add nothing, so the result can be shorter than the input, or empty.
     */
    ImmutableList<VariableProcessor<SimpleAuthContext>> createProcessors(final @NotNull List<PreprocessorEntity> preprocessors) {
        final ImmutableList.Builder<VariableProcessor<SimpleAuthContext>> processors = ImmutableList.builder();
        for (final PreprocessorEntity preprocessor : preprocessors) {
            if (preprocessor instanceof PlainPreprocessorEntity) {
                processors.add(plainProcessor((PlainPreprocessorEntity) preprocessor));
            } else if (preprocessor instanceof RegexPreprocessorEntity) {
                processors.add(regexProcessor((RegexPreprocessorEntity) preprocessor));
            } else if (preprocessor instanceof X509PreprocessorEntity) {
                processors.add(x509Processor((X509PreprocessorEntity) preprocessor));
            } else if (preprocessor instanceof ConcatenationPreprocessorEntity) {
                processors.add(concatenationProcessor((ConcatenationPreprocessorEntity) preprocessor));
            } else if (preprocessor instanceof SplitPreprocessorEntity) {
                processors.add(splitProcessor((SplitPreprocessorEntity) preprocessor));
            } else if (preprocessor instanceof JwtPreprocessorEntity) {
                processors.add(jwtProcessor((JwtPreprocessorEntity) preprocessor));
            } else if (preprocessor instanceof LoggingPreprocessorEntity) {
                processors.add(loggingProcessor((LoggingPreprocessorEntity) preprocessor));
            }
            //just ignore unknown processor.
        }
        return processors.build();
    }

    private VariableProcessor<SimpleAuthContext> jwtProcessor(final @NotNull JwtPreprocessorEntity preprocessor) {
        // Each extraction adds one claim-to-variable mapping to the builder, in configuration
        // order.
        final JwtPreprocessor.Builder builder =
                JwtPreprocessor.builder(jwtParser, preprocessor.getEnclosing(), preprocessor.getSource());
        for (JwtExtractionEntity extraction : preprocessor.getExtractions()) {
            builder.extractClaim(extraction.getClaim(), extraction.getVariable());
        }
        return builder.build();
    }

    private @NotNull VariableProcessor<SimpleAuthContext> loggingProcessor(final @NotNull LoggingPreprocessorEntity preprocessor) {
        // Passes the entity's name, message, level and codec straight through without checking
        // them.
        return new LoggingPreprocessor(
                preprocessor.getName(),
                preprocessor.getMessage(),
                preprocessor.getLevel(),
                preprocessor.getCodec()
        );
    }

    private @NotNull VariableProcessor<SimpleAuthContext> regexProcessor(final @NotNull RegexPreprocessorEntity preprocessor) {
        // The pattern is compiled while the chain is built, so an invalid expression makes
        // buildChain throw a PatternSyntaxException instead of failing for each context.
        return new RegexExtractor(
                Pattern.compile(preprocessor.getPattern()),
                preprocessor.getGroup(),
                ImmutableList.copyOf(preprocessor.getVariables()));
    }


    private @NotNull VariableProcessor<SimpleAuthContext> plainProcessor(final @NotNull PlainPreprocessorEntity preprocessor) {
        // Adds one codec step per transformation in configured order, each with its from, to and
        // encoding. An entity with no transformations yields a chain with no steps.
        final CodecChain.Builder builder = CodecChain.builder();
        for (final PlainTransformationEntity pt : preprocessor.getTransformations()) {
            builder.addStep(pt.getFrom(), pt.getTo(), pt.getEncoding());
        }
        return builder.build();
    }

    private @NotNull VariableProcessor<SimpleAuthContext> x509Processor(final @NotNull X509PreprocessorEntity preprocessor) {
        final X509Preprocessor.Builder builder = X509Preprocessor.builder(preprocessor.getEnclosing());
        for (final X509ExtractionEntity extraction : preprocessor.getExtractions()) {
            // A field value that matches none of the four cases adds nothing, because the switch
            // has no default.
            switch (extraction.getField()) {
                case SUBJECT_COMMON_NAME:
                    builder.subjectCommonName(extraction.getVariable());
                    break;
                case SUBJECT_ALTERNATIVE_COMMON_NAMES:
                    builder.subjectAlternativeCommonNames(extraction.getVariable());
                    break;
                case ISSUER_COMMON_NAME:
                    builder.issuerCommonName(extraction.getVariable());
                    break;
                case ISSUER_ALTERNATIVE_COMMON_NAMES:
                    builder.issuerAlternativeCommonNames(extraction.getVariable());
                    break;
            }
        }
        return builder.build();
    }


    private @NotNull VariableProcessor<SimpleAuthContext> splitProcessor(final @NotNull SplitPreprocessorEntity preprocessor) {
        // Adds every target variable in configured order, then sets the single source variable and
        // the disclosing value from the entity.
        final VariableSplitter.Builder builder = VariableSplitter.builder();
        for (final ESEVariable so : preprocessor.to()) {
            builder.addTarget(so);
        }
        builder.setSource(preprocessor.from());
        builder.setValueDisclosing(preprocessor.getDisclosing());
        return builder.build();
    }


    private @NotNull VariableProcessor<SimpleAuthContext> concatenationProcessor(final @NotNull ConcatenationPreprocessorEntity preprocessor) {
        // Adds every source variable in configured order, then sets the single target variable and
        // the enclosing value from the entity.
        final VariableConcatenator.Builder builder = VariableConcatenator.builder();
        for (final ESEVariable si : preprocessor.from()) {
            builder.addSource(si);
        }
        builder.setTarget(preprocessor.to());
        builder.setValueEnclosing(preprocessor.getEnclosing());
        return builder.build();
    }
}
