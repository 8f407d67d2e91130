/*
 * Joins the string values of several source variables into one target variable, using an Enclosing
 * to combine the list. Sources are read in the order they were added to the builder. Any source
 * whose value is null is skipped with a debug log instead of adding an entry. The builder requires
 * an enclosing and a target; having no sources is allowed and hands an empty list to the
 * enclosing.
 */
package transform;

import security.spi.Lookup;

import app.preprocess.VariableProcessor;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lookup.StringVariable;
import convert.Enclosing;
import regex.RegexExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableConcatenator<T extends Lookup> implements VariableProcessor<T> {

    @NotNull private final static Logger logger = LoggerFactory.getLogger(RegexExtractor.class);

    @NotNull private final Enclosing valueEnclosing;
    @NotNull private final ImmutableList<ESEVariable> sources;
    @NotNull private final ESEVariable target;

    /**
     * Package-private; instances come from the builder, which checks the required fields first.
     */
    VariableConcatenator(@NotNull final Enclosing valueEnclosing, @NotNull final ImmutableList<@NotNull ESEVariable> sources, @NotNull final ESEVariable target) {
        this.valueEnclosing = valueEnclosing;
        this.sources = sources;
        this.target = target;
    }

    @Override
    @NotNull
    public CompletableFuture<T> processVariables(@NotNull final T lookup) {
        // Each found variable is cast to StringVariable, so a non-string source throws
        // ClassCastException from this method. Example: sources a="x", b=null, c="y" produce the
        // list [x, y].
        final List<String> toConcat = sources.stream()
                .map(eseVariable -> lookup.find(eseVariable.getName()))
                .map(variable -> (StringVariable) variable)
                .filter(stringVariable -> {
                    if(stringVariable.getValue() == null) {
                        logger.debug("Tried to perform concatenation on ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", stringVariable.getName());
                        return false;
                    }
                    return true;
                })
                .map(StringVariable::getValue).collect(Collectors.toList());
        ((StringVariable) lookup.find(target.getName())).setValue(valueEnclosing.encloseAll(toConcat));
        // The target is overwritten even when every source was null, taking whatever the enclosing
        // makes of an empty list. All values are read before the write, so the target may also be
        // one of the sources.
        return CompletableFuture.completedFuture(lookup);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ImmutableList.Builder<ESEVariable> sources = new ImmutableList.Builder<>();
        private ESEVariable target;
        private Enclosing valueEnclosing;

        @NotNull
        public Builder addSource(@NotNull final ESEVariable variable) {
            sources.add(variable);
            return this;
        }

        @NotNull
        public Builder setTarget(@NotNull final ESEVariable target) {
            this.target = target;
            return this;
        }

        @NotNull
        public Builder setValueEnclosing(@NotNull final Enclosing valueEnclosing) {
            this.valueEnclosing = valueEnclosing;
            return this;
        }

        @NotNull
        public VariableConcatenator build() {
            // Checks happen only here; the setters store whatever they are given.
            if(valueEnclosing == null) { throw new IllegalStateException("ValueEnclosing must not be null"); }
            if(target == null) { throw new IllegalStateException("To variable must not be null"); }
            return new VariableConcatenator(this.valueEnclosing, this.sources.build(), target);
        }
    }
}
