/*
 * Contract for a nullable value slot that can report itself read-only.
 */
package lookup;

import com.hivemq.extension.sdk.api.annotations.Nullable;

public interface Variable<T> {

    boolean isReadOnly();

    @Nullable T getRawValue();

    void setValue(@Nullable T value);
}
