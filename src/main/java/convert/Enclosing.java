package convert;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An enclosing is a defined string enclosing a value that might include marker sequences.
 *
 * By prepending a prefix and appending a suffix, a list or set of values may be serialized such that no marker
 * sequence will occur at any point.
 * An enclosing also allows for the de-serialization of values, i.e. splitting concatenated enclosed values.
 */
@SuppressWarnings("NullableProblems")
public class Enclosing {
    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(Enclosing.class);

    @NotNull
    private final String prefix;

    @NotNull
    private final String postfix;

    @NotNull
    private final String marker;

    /**
     * Unlike EnclosingSplitter, empty parts are not rejected here. A splitter needs the same
     * prefix and postfix to split encloseAll output back apart.
     */
    public Enclosing(@NotNull final String prefix, @NotNull final String postfix, @NotNull final String marker) {
        this.prefix = prefix;
        this.postfix = postfix;
        this.marker = marker;
    }

    /**
     * Encloses the provided value.
     *
     * By prepending the prefix and appending the postfix to the given String, a String emerges which will not
     * contain any marker, unless it is artificially broken post hoc.
     *
     * @param value the value to be enclosed.
     * @return the enclosed value.
     */
    @Nullable
    public String enclose(@Nullable final String value) {
        if (value == null) {
            return null;
        }

        // With prefix "[" and postfix "]", "a" becomes "[a]".
        return prefix + value + postfix;
    }

    /**
     * String representation of enclosed concatenation of provided values.
     *
     * Since no marker occurs in any of the enclosed values no delimiter is required to split it into its values.
     *
     * @param values The values to be serialized.
     * @return serialization of this enclosing for the provided values.
     */
    @Nullable
    public String encloseAll(@Nullable final List<String> values) {
        // Null in gives null out, but an empty list gives an empty string. Values are joined with
        // no separator, so a and b become "[a][b]", and an EnclosingSplitter with the same prefix
        // and postfix splits that back into a and b.
        if (values == null) {
            return null;
        }

        // Skips building the trace message when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Enclosing {} values with enclosing {}.", values.size(), this);
        }

        final StringBuilder builder = new StringBuilder();

        // A null value has nothing to enclose and is left out.
        for (final String value : values) {
            if (value != null) {
                builder.append(enclose(value));
            }
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return "{" +
                "preFix='" + prefix + '\'' +
                ", postFix='" + postfix + '\'' +
                '}';
    }

}
