/*
 * A read-only string variable fixed at construction. The no-op setValue(String) override is also
 * reached through setValue(Object), so both setters ignore writes.
 */
package lookup;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ConstantStringVariable extends StringVariable {

    public ConstantStringVariable(final @NotNull String name, final @Nullable String value) {
        super(name);
        super.setValue(value);
    }

    @Override
    public void setValue(final @Nullable String value) {
        // NO OP
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
