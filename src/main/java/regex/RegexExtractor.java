/*
 * Replaces each listed string variable in place with one capture group of the pattern's first
 * match in its value. Variables are handled in list order and share a single Matcher, created for
 * the first non-null value and reset for each later one. A variable holding null is left
 * untouched. One whose value does not match, or whose pattern has too few groups, becomes the
 * empty string.
 */
package regex;

import config.SimpleAuthContext;

import lookup.StringVariable;

import security.spi.Lookup;

import app.preprocess.VariableProcessor;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexExtractor implements VariableProcessor {

    @NotNull private final static Logger logger = LoggerFactory.getLogger(RegexExtractor.class);

    @NotNull private final Pattern pattern;
    private final int group;
    @NotNull private final ImmutableList<ESEVariable> variables;

    public RegexExtractor(@NotNull final Pattern pattern, final int group, @NotNull final ImmutableList<@NotNull ESEVariable> variables) {
        this.pattern = pattern;
        this.group = group;
        this.variables = variables;
    }

    @NotNull
    public CompletableFuture<SimpleAuthContext> extractGroups(@NotNull final SimpleAuthContext lookup) {
        Matcher matcher = null;
        for(final ESEVariable variable : variables) {
            //If a lookup tries to regex match a variable that is not a string variable an exception is thrown.
            //If content is not String Codec can be used to convert String.
            final StringVariable stringVariable = (StringVariable) lookup.find(variable.getName());
            assert stringVariable != null;
            final String content = stringVariable.getValue();
            if(content == null) {
                logger.debug("Tried to perform regex matching on ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", variable.getName());
                continue;
            }
            // The matcher is created lazily, so none is built when every value is null; later
            // values reuse it through reset.
            if(matcher == null) {
                matcher = pattern.matcher(content);
            }
            else {
                matcher.reset(content);
            }
            // find looks for the first match anywhere in the value, not for a match of the whole
            // string. Example: pattern "(\d+)" with group 1 on "id-42x" yields "42".
            if(!matcher.find()) {
                logger.debug("Provided pattern \"{}\" did not match value \"{}\" of ESEVariable ${{}}. Variable ${{}} will be set to \"\" (empty string).", pattern.toString(), content, variable.getName(), variable.getName());
                stringVariable.setValue("");
                continue;
            } else if(matcher.groupCount() < group) {
                logger.debug("Provided pattern \"{}\" did not match value \"{}\" of ESEVariable ${{}} in the required group count {}. Variable ${{}} will be set to \"\" (empty string).", pattern.toString(), content, variable.getName(), group, variable.getName());
                stringVariable.setValue("");
                continue;
            }
            stringVariable.setValue(matcher.group(group));
        }
        return CompletableFuture.completedFuture(lookup);
    }

    @Override
    @NotNull
    public CompletableFuture processVariables(@NotNull Lookup lookup) {
        return this.extractGroups((SimpleAuthContext) lookup);
    }
}
