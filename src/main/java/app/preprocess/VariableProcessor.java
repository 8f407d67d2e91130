/*
 * Defines one asynchronous step that takes a Lookup store and completes with a store of the same
 * type.
 */
package app.preprocess;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import security.spi.Lookup;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface VariableProcessor<T extends Lookup> {
    @NotNull CompletableFuture<@NotNull T> processVariables(final @NotNull T variableStore);
}
