/*
 * Pairs one source variable from a from element with a list of targets from repeated to elements,
 * plus the inherited prefix and postfix. This is the reverse of the concatenation entity. Only
 * annotated fields bind because of XmlAccessType.NONE, so the accessors and setFrom serve code
 * that reads or builds the configuration.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.util;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.enclosing.EnclosingPreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import convert.EnclosingSplitter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "split-preprocessor")
public class SplitPreprocessorEntity extends EnclosingPreprocessorEntity {

    @XmlElement(name = "from")
    private @NotNull ESEVariable from;

    @XmlElement(name = "to")
    private @NotNull List<ESEVariable> toVariables = new ArrayList<>();

    @NotNull
    public List<ESEVariable> to() {
        return toVariables;
    }

    @NotNull
    public ESEVariable from() {
        return from;
    }

    /**
     * Returns a new EnclosingSplitter on each call, built from the inherited delimiters and
     * labelled for the split preprocessor.
     */
    public @NotNull EnclosingSplitter getDisclosing() {
        return new EnclosingSplitter(prefix, postfix, "SplitPreprocessor");
    }

    public @NotNull String getPostfix() {
        return postfix;
    }

    public @NotNull String getPrefix() {
        return prefix;
    }

    public void setFrom(@NotNull ESEVariable from) {
        this.from = from;
    }
}
