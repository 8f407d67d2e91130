package convert;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A splitter for {@link Enclosing} instances, faithfully splitting input string into the enclosed substrings.
 */
@SuppressWarnings("NullableProblems")
public class EnclosingSplitter {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(Enclosing.class);

    @NotNull
    private final String prefix;

    @NotNull
    private final String postfix;

    @NotNull
    private final String tag;

    @NotNull
    private final Pattern delimiterPattern;

    /**
     * Instantiates a splitter from a prefix, a postfix, and a marker tag.
     *
     * @param prefix the prefix this splitter considers, should a string be an {@link Enclosing}.
     * @param postfix the postfix this splitter considers, should a string be an {@link Enclosing}.
     * @param tag a label naming the owner of this splitter.
     */
    public EnclosingSplitter(@NotNull final String prefix, @NotNull final String postfix, @NotNull final String tag) {
        // With an empty prefix every input would start with it and count as enclosed. With both
        // empty, the delimiter would match between every character.
        Preconditions.checkState(!prefix.isEmpty(), "Prefix must never be empty.");
        Preconditions.checkState(!postfix.isEmpty(), "Postfix must never be empty.");

        this.prefix = prefix;
        this.postfix = postfix;
        this.tag = tag;

        // Adjacent values meet where one postfix is followed by the next prefix. Quoting makes
        // characters such as [ or . match literally.
        delimiterPattern = Pattern.compile(Pattern.quote(postfix + prefix));
    }

    /**
     * Splits an {@link Enclosing}'s serialization into its enclosed values.
     *
     * @param input {@link Enclosing}'s serialization.
     * @return the {@link Enclosing}'s list of String values, or the input alone if it is not enclosed.
     */
    @NotNull
    public  ImmutableList<String> split(@NotNull final String input) {
        if (!input.startsWith(prefix) || !input.endsWith(postfix)) {
            return ImmutableList.of(input);
        }

        // With prefix "[" and postfix "]", "[a][b]" gives inner "a][b", which splits on "][" into
        // a and b. "[]" gives a single empty string, and "[a][]" keeps its trailing empty value.
        final String inner = input.substring(prefix.length(), input.length() - postfix.length());
        return ImmutableList.copyOf(delimiterPattern.split(inner, -1));
    }

    @Override
    public String toString() {
        return "{" +
                "preFix='" + prefix + '\'' +
                ", postFix='" + postfix + '\'' +
                '}';
    }
}
