/*
 * A writable named string variable implementing the raw Variable type. The untyped setter casts to
 * String and forwards to the typed setter.
 */
package lookup;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class StringVariable implements Variable {

    private final @NotNull String name;
    private @Nullable String value;

    public StringVariable(final @NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public @Nullable String getValue() {
        return value;
    }

    public void setValue(final @Nullable String value) {
        this.value = value;
    }

    @Override
    public @NotNull String toString() {
        return "StringVariable{" + "name='" + name + '\'' + ", value='" + value + '\'' + '}';
    }

    @Override
    public void setValue(final @Nullable Object value) {
        // The cast throws ClassCastException for a non-string argument, while null passes through
        // and clears the value.
        this.setValue((String) value);
    }

    @Override
    public @Nullable Object getRawValue() {
        // Returns the same value as getValue, typed as Object.
        return getValue();
    }
}
