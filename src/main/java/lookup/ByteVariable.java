/*
 * A writable named variable holding a byte array or null. The value starts as null, and setValue
 * stores the given array object itself, not a copy.
 */
package lookup;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Arrays;

public class ByteVariable implements Variable<byte[]> {

    private final @NotNull String name;
    private @Nullable byte[] value;

    public ByteVariable(final @NotNull String name) {
        this.name = name;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public @Nullable byte[] getValue() {
        return value;
    }

    @Override
    public void setValue(final @Nullable byte[] value) {
        this.value = value;
    }

    @Override
    public @NotNull String toString() {
        // Prints the bytes as a decimal list through Arrays.toString, or prints null when the
        // value is unset.
        return "ByteVariable{" +
                "name='" +
                name +
                '\'' +
                ", value=" +
                Arrays.toString(value) +
                '}';
    }

    @Override
    public @Nullable byte[] getRawValue() {
        return getValue();
    }
}
