/*
 * Small functional helpers: tryApply turns a throwing function into an Optional, and chain
 * composes two accumulator-style BiFunctions.
 */
package security.support;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.lang3.Functions;

public class FunctionUtils {

    @NotNull
    public static <I, O, E extends Exception> Optional<O> tryApply(
            final @NotNull I input,
            final @NotNull Functions.FailableFunction<I, O, E> function
    ) {
        // A thrown exception and a null result both map to an empty Optional, so callers cannot
        // tell them apart.
        try {
            return Optional.ofNullable(function.apply(input));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @NotNull
    public static <I, O> BiFunction<I, O, O> chain(
            final @NotNull BiFunction<I, O, O> first,
            final @NotNull BiFunction<I, O, O> andThen
    ) {
        // Both functions get the same input, and first's output becomes andThen's previous value:
        // chain(f, g).apply(x, p) equals g(x, f(x, p)).
        return (input, previous) -> andThen.apply(input, first.apply(input, previous));
    }

}
