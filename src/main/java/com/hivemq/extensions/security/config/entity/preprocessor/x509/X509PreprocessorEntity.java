package com.hivemq.extensions.security.config.entity.preprocessor.x509;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import convert.Enclosing;

/**
 * Defines the intake rules for the some x509 certificate attributes
 * and respective extraction rules for them.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "x509-preprocessor")
public class X509PreprocessorEntity extends PreprocessorEntity {

    /**
     * If the attributes are absent, the delimiters default to "{{" and "}}".
     */
    @XmlAttribute(name = "prefix")
    private @NotNull String prefix = "{{";

    @XmlAttribute(name = "postfix")
    private @NotNull String postfix = "}}";

    /**
     * The extractions sit inside one <x509-extractions> wrapper. XmlElementRef takes each child's
     * name from X509ExtractionEntity's root element, "x509-extraction".
     */
    @XmlElementWrapper(name = "x509-extractions")
    @XmlElementRef
    private @NotNull List<X509ExtractionEntity> extractions = new ArrayList<>();

    @NotNull
    public List<X509ExtractionEntity> getExtractions() {
        return extractions;
    }

    /**
     * Returns a fresh Enclosing on each call, built from the current delimiters.
     */
    public @NotNull Enclosing getEnclosing() {
        return new Enclosing(prefix, postfix, "x509-preprocessor");
    }
}
