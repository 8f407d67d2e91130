package app.security.startup;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A single shared instance without message or stack trace, cheap to throw repeatedly.
 */
public class PreallocatedException extends RuntimeException {
    // Pre-allocated instance
    @NotNull
    public static PreallocatedException INSTANCE = new PreallocatedException();

    private PreallocatedException() {
        // Private constructor to prevent instantiation
    }

    /**
     * Skipping stack capture keeps each throw cheap, but traces never show where it was thrown.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this; // No stack trace recording
    }
}
