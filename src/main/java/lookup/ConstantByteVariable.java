/*
 * A read-only byte variable fixed at construction. The constructor calls the parent setter
 * directly because this class's own setValue ignores every write.
 */
package lookup;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ConstantByteVariable extends ByteVariable {

    public ConstantByteVariable(final @NotNull String name, final @Nullable byte[] value) {
        super(name);
        super.setValue(value);
    }

    @Override
    public void setValue(final @Nullable byte[] value) {
        // NO OP
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
