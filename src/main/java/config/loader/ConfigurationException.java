/*
 * Unchecked exception whose reason is kept only in its own field and read through getReason;
 * getMessage returns null.
 */
package config.loader;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ConfigurationException extends RuntimeException{

    @NotNull
    private final String reason;

    public ConfigurationException(final @NotNull String reason) {
        this.reason = reason;
    }

    public @NotNull String getReason() {
        return reason;
    }
}
