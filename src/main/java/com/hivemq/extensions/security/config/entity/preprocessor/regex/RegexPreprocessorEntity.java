/*
 * Binds a regex preprocessor's configuration: a required pattern, a capture group index and the
 * variables it targets. setPattern lets code replace the pattern after unmarshalling.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.regex;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds to a <regex-preprocessor> element. The <pattern> and <group> elements take the field
 * names; each variable is a repeated <variable> element.
 */
@XmlRootElement(name = "regex-preprocessor")
public class RegexPreprocessorEntity extends PreprocessorEntity {

    @XmlElement(required = true)
    private @NotNull String pattern;

    /**
     * Starts at 0, so the value stays 0 whenever the XML carries no group element.
     */
    @XmlElement(defaultValue = "0")
    private @NotNull Integer group = 0;

    @XmlElement(name = "variable")
    private @NotNull List<ESEVariable> variables = new ArrayList<>();

    @NotNull
    public String getPattern() {
        return pattern;
    }

    public int getGroup() {
        return group;
    }

    @NotNull
    public List<ESEVariable> getVariables() {
        // Returns the live list, so any change a caller makes alters this entity's configuration.
        return variables;
    }

    public void setPattern(@NotNull String pattern) {
        this.pattern = pattern;
    }
}
