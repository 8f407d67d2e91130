/*
 * Supplies PreprocessorValidator instances for dependency injection; get, createValidator and
 * newValidator each build a new validator on every call, while getInstance returns one factory
 * created lazily by the holder class on first access.
 */
package app.validation;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import dagger.internal.Factory;

public final class PreprocessorValidatorFactory implements Factory<PreprocessorValidator> {

    @Override
    public @NotNull PreprocessorValidator get() {
        return createValidator();
    }

    public @NotNull PreprocessorValidator createValidator() {
        return newValidator();
    }

    private static final class InstanceHolder {
        private static final @NotNull PreprocessorValidatorFactory INSTANCE = new PreprocessorValidatorFactory();
    }

    public static @NotNull PreprocessorValidatorFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static @NotNull PreprocessorValidator newValidator() {
        return new PreprocessorValidator();
    }

}
