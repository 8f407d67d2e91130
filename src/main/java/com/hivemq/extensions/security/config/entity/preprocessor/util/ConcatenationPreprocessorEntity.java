/*
 * Binds a concatenation preprocessor's configuration: source variables from repeated from
 * elements, one target from a to element, and the prefix and postfix inherited from the enclosing
 * base class. With XmlAccessType.NONE only the annotated fields map to XML, so from(), to() and
 * setTo are plain accessors for code.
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

import convert.Enclosing;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "concatenation-preprocessor")
public class ConcatenationPreprocessorEntity extends EnclosingPreprocessorEntity {

    /**
     * JAXB fills this list in document order, so the order of the from elements is the order
     * callers see.
     */
    @XmlElement(name = "from")
    private @NotNull List<ESEVariable> fromVariables = new ArrayList<>();

    @XmlElement(name = "to")
    private @NotNull ESEVariable to;

    @NotNull
    public List<ESEVariable> from() {
        return fromVariables;
    }

    @NotNull
    public ESEVariable to() {
        return to;
    }

    /**
     * Builds a new Enclosing on every call from the current inherited delimiters, tagged with this
     * preprocessor's label.
     */
    public @NotNull Enclosing getEnclosing() {
        return new Enclosing(prefix, postfix, "ConcatenationPreprocessor");
    }

    public void setTo(@NotNull ESEVariable to) {
        this.to = to;
    }
}
