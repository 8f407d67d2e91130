/*
 * Runs an ordered list of copy steps over a lookup, each moving one variable's raw value into
 * another and converting it with a codec when the two declared types differ. The builder collects
 * steps in call order and freezes them into an immutable list. processVariables threads the same
 * lookup through every step in that order, so a later step sees values written by earlier ones.
 * Steps change variables in place and return the lookup they were given. An exception from any
 * step stops the chain and is returned as a failed future rather than thrown.
 */
package encoding;

import lookup.Variable;

import security.spi.Lookup;

import app.preprocess.VariableProcessor;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.crypto.Codec;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import config.AbstractAuthContext;

public class CodecChain<T extends Lookup> implements VariableProcessor<T> {

    /**
     * Fixed at construction; the order here is the order in which steps run.
     */
    @NotNull final ImmutableList<@NotNull CodecStep<T>> steps;

    private CodecChain(@NotNull final ImmutableList<@NotNull CodecStep<T>> steps) {
        this.steps = steps;
    }

    @Override
    @NotNull
    public CompletableFuture<@NotNull T> processVariables(@NotNull final T lookup) {
        // Each step returns the lookup it received, so the reassignment keeps pointing at the
        // caller's lookup while its variables change.
        T currentLookup = lookup;
        try {
            for (final CodecStep<T> codecStep : steps) {
                currentLookup = codecStep.convert(currentLookup);
            }
        } catch (final Exception exception) {
            // Steps that already ran keep their writes, so a failure after the first step leaves
            // the lookup partly converted.
            return CompletableFuture.failedFuture(exception);
        }
        return CompletableFuture.completedFuture(currentLookup);
    }

    @NotNull
    public static <T extends AbstractAuthContext> Builder<T> builder() {
        return new Builder<>();
    }

    public static class Builder<T extends Lookup> {
        @NotNull final ImmutableList.Builder<CodecChain.CodecStep<T>> steps = new ImmutableList.Builder<>();
        @NotNull public Builder<T> addStep(@NotNull final ESEVariable source, @NotNull final ESEVariable target, @Nullable final Codec codec) {
            steps.add(new CodecChain.CodecStep<>(source, target, codec));
            return this;
        }

        @NotNull
        public CodecChain<T> build() {
            return new CodecChain<>(steps.build());
        }
    }

    private static class CodecStep<T extends Lookup> implements Function {

        @NotNull private final ESEVariable source;
        @NotNull private final ESEVariable target;
        @Nullable private final Codec codec;
        private CodecStep(@NotNull final ESEVariable source, @NotNull final ESEVariable target, @Nullable final Codec codec) {
            this.source = source;
            this.target = target;
            this.codec = codec;
        }

        @NotNull
        public T convert(@NotNull final T lookup) {
            final Variable sourceVariable = lookup.find(source.getName());
            final Variable targetVariable = lookup.find(target.getName());
            // Conversion happens only when the declared types differ and a value is present; a
            // null source or matching types fall to the plain copy below, so a null source writes
            // null into the target.
            if(source.getType() != target.getType() && sourceVariable.getRawValue() != null) {
                assert codec != null : "After validation a codec must be set";
                // A string source goes through decode; any other source type is cast to byte[] and
                // encoded. Example: a STRING source feeding a byte target takes the decode branch.
                if(source.getType() == ESEVariable.Type.STRING) {
                    //noinspection unchecked
                    targetVariable.setValue(Codec.decode((String)sourceVariable.getRawValue(), codec));
                }
                else {
                    //noinspection unchecked
                    targetVariable.setValue(Codec.encode((byte[]) sourceVariable.getRawValue(), codec));
                }
            } else {
                targetVariable.setValue(sourceVariable.getRawValue());
            }
            return lookup;
        }

        @Override
        @NotNull
        public Object apply(@NotNull Object o) {
            // Lets a step be used as a raw Function; an argument that is not a Lookup fails with
            // ClassCastException.
            return this.convert((T)o);
        }
    }
}
