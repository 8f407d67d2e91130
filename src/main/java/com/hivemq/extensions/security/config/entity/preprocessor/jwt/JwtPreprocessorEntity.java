/*
 * Configures a JWT preprocessor: the source ESEVariable, a list of claim extractions wrapped in
 * jwt-extractions, and the placeholder delimiters inherited from EnclosingPreprocessorEntity,
 * which getEnclosing bundles with the element name.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.enclosing.EnclosingPreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import convert.Enclosing;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "jwt-preprocessor")
public class JwtPreprocessorEntity extends EnclosingPreprocessorEntity {

    @XmlElement(required = true, name = "source")
    private @NotNull ESEVariable source;

    /**
     * Each jwt-extraction child is matched through its root element name; the list starts empty,
     * so a missing wrapper leaves no extractions rather than null unless setExtractions replaces
     * it.
     */
    @XmlElementWrapper(name = "jwt-extractions")
    @XmlElementRef
    private @NotNull List<JwtExtractionEntity> extractions = new ArrayList<>();


    public @NotNull ESEVariable getSource() {
        return source;
    }

    public void setSource(final @NotNull ESEVariable source) {
        this.source = source;
    }

    public @NotNull List<JwtExtractionEntity> getExtractions() {
        return extractions;
    }

    public void setExtractions(final @NotNull List<JwtExtractionEntity> extractions) {
        this.extractions = extractions;
    }

    /**
     * Builds a new Enclosing on every call from the current prefix and postfix, tagged with this
     * element's name.
     */
    public @NotNull Enclosing getEnclosing() {
        return new Enclosing(prefix, postfix, "jwt-preprocessor");
    }
}
