/*
 * Binds a listener-pipeline element: a pipeline tied to the listener named by the required
 * listener attribute, carrying separate lists of authentication and authorization preprocessors
 * alongside the managers it inherits. Both lists start empty, so an absent wrapper element leaves
 * an empty, non-null list rather than null.
 */
package com.hivemq.extensions.security.config.entity.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.regex.RegexPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.ConcatenationPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.SplitPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The order interleaves this class's two lists with the two manager fields inherited from
 * PipelineEntity. Those fields can be named here because the superclass is XmlTransient, so its
 * properties are mapped into each subclass. Marshalled output therefore runs authentication
 * preprocessors, authentication manager, authorization preprocessors, then authorization manager.
 */
@XmlType(propOrder = {"authenticationPreprocessors", "authenticationManager", "authorizationPreprocessors", "authorizationManager"})
@XmlRootElement(name = "listener-pipeline")
public class ListenerPipelineEntity extends PipelineEntity {

    @XmlAttribute(required = true)
    @NotNull
    private String listener;

    // Each child of the authentication-preprocessors wrapper is matched by the root element of one
    // of the seven listed classes and unmarshalled into that subtype. The list keeps the order in
    // which the children appear in the document.
    @XmlElementWrapper(name = "authentication-preprocessors")
    @XmlElementRefs({
            @XmlElementRef(type = PlainPreprocessorEntity.class),
            @XmlElementRef(type = RegexPreprocessorEntity.class),
            @XmlElementRef(type = X509PreprocessorEntity.class),
            @XmlElementRef(type = SplitPreprocessorEntity.class),
            @XmlElementRef(type = ConcatenationPreprocessorEntity.class),
            @XmlElementRef(type = LoggingPreprocessorEntity.class),
            @XmlElementRef(type = JwtPreprocessorEntity.class),
    })
    @NotNull
    private List<PreprocessorEntity> authenticationPreprocessors = new ArrayList<>();

    // Accepts the same seven preprocessor types as the authentication list, but is kept as a
    // separate list, so an entry placed here never appears among the authentication preprocessors.
    @XmlElementWrapper(name = "authorization-preprocessors")
    @XmlElementRefs({
            @XmlElementRef(type = PlainPreprocessorEntity.class),
            @XmlElementRef(type = RegexPreprocessorEntity.class),
            @XmlElementRef(type = X509PreprocessorEntity.class),
            @XmlElementRef(type = SplitPreprocessorEntity.class),
            @XmlElementRef(type = ConcatenationPreprocessorEntity.class),
            @XmlElementRef(type = LoggingPreprocessorEntity.class),
            @XmlElementRef(type = JwtPreprocessorEntity.class)
    })
    @NotNull
    private List<PreprocessorEntity> authorizationPreprocessors = new ArrayList<>();

    @NotNull
    public String getListener() {
        return listener;
    }

    // Returns the live list, not a copy, so callers that add or remove entries change this
    // pipeline.
    @NotNull
    public List<PreprocessorEntity> getAuthenticationPreprocessors() {
        return authenticationPreprocessors;
    }

    @NotNull
    public List<PreprocessorEntity> getAuthorizationPreprocessors() {
        return authorizationPreprocessors;
    }

}
