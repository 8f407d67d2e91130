/*
 * Splits one source string variable into parts with an EnclosingSplitter and writes those parts,
 * in order, into the target variables. When the counts differ, only the shorter length is used, so
 * extra targets keep their old values and extra parts are dropped. A null source value yields a
 * failed future holding a NullPointerException, and no target is touched. The builder requires a
 * splitter and a source. Targets may be empty, in which case nothing is written.
 */
package transform;

import security.spi.Lookup;

import app.preprocess.VariableProcessor;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.util.concurrent.CompletableFuture;

import lookup.StringVariable;
import convert.EnclosingSplitter;
import regex.RegexExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableSplitter<T extends Lookup> implements VariableProcessor<T> {

    @NotNull private final static Logger logger = LoggerFactory.getLogger(RegexExtractor.class);

    @NotNull private final EnclosingSplitter valueDisclosing;
    @NotNull private final ImmutableList<ESEVariable> targets;
    @NotNull private final ESEVariable source;

    /**
     * Private; instances are built only through the builder, which checks the required fields.
     */
    private VariableSplitter(@NotNull final EnclosingSplitter valueDisclosing, @NotNull final ESEVariable source, @NotNull final ImmutableList<@NotNull ESEVariable> targets) {
        this.valueDisclosing = valueDisclosing;
        this.targets = targets;
        this.source = source;
    }

    @Override
    @NotNull
    public CompletableFuture<T> processVariables(@NotNull final T lookup) {
        // The cast requires the source to be a StringVariable; otherwise a ClassCastException is
        // thrown instead of being returned in the future.
        final StringVariable sourceVariable = (StringVariable) lookup.find(source.getName());
        final @Nullable String value =  sourceVariable.getValue();
        if(value == null) {
            logger.debug("Tried to perform concatenation on ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", sourceVariable.getName());
            return CompletableFuture.failedFuture(new NullPointerException("content of 'from' variable was null"));
        }
        
        final @NotNull ImmutableList<String> splits = valueDisclosing.split(value);
        // Both branches loop up to the smaller of the two counts. Example: three targets with
        // parts [a, b] set only the first two, and two targets with parts [a, b, c] drop c.
        if(targets.size() >= splits.size()) {
            for (int i = 0; i < splits.size(); i++) {
                ((StringVariable) lookup.find(targets.get(i).getName())).setValue(splits.get(i));
            }
        }
        else {
            for (int i = 0; i < targets.size(); i++) {
                ((StringVariable) lookup.find(targets.get(i).getName())).setValue(splits.get(i));
            }
        }
        return CompletableFuture.completedFuture(lookup);
    }

    public static <T extends Lookup> Builder<T> builder() {
        return new Builder<>();
    }

    public static class Builder<T extends Lookup> {

        private final ImmutableList.Builder<ESEVariable> targets = new ImmutableList.Builder<>();
        private ESEVariable source;
        private EnclosingSplitter valueDisclosing;

        @NotNull
        public Builder<T> addTarget(@NotNull final ESEVariable variable) {
            targets.add(variable);
            return this;
        }

        @NotNull
        public Builder<T> setSource(@NotNull final ESEVariable source) {
            this.source = source;
            return this;
        }

        @NotNull
        public Builder<T> setValueDisclosing(@NotNull final EnclosingSplitter valueDisclosing) {
            this.valueDisclosing = valueDisclosing;
            return this;
        }

        @NotNull
        public VariableSplitter<T> build() {
            // Targets keep the order of the addTarget calls, and the split parts are matched to
            // them by that index.
            if(valueDisclosing == null) { throw new IllegalStateException("ValueDisclosing must not be null"); }
            if(source == null) { throw new IllegalStateException("From variable must not be null"); }
            return new VariableSplitter<T>(this.valueDisclosing,  this.source, this.targets.build());
        }
    }
}
