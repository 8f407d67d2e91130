/*
 * Holds an ordered list of from/to variable transformations read from transformation elements;
 * getDefaultPreprocessor builds a preset instance with two of them.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.plain;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "plain-preprocessor")
public class PlainPreprocessorEntity extends PreprocessorEntity {

    /**
     * With no name given, the wrapper element takes the field name, so the list is read from a
     * transformations element.
     */
    @XmlElementWrapper
    @XmlElementRef
    private @NotNull List<PlainTransformationEntity> transformations = new ArrayList<>();

    public @NotNull List<PlainTransformationEntity> getTransformations() {
        return transformations;
    }

    /**
     * The username-to-key transformation is added before the password-to-secret one; each call
     * returns a fresh entity with fresh transformation objects.
     */
    public static @NotNull PlainPreprocessorEntity getDefaultPreprocessor() {
        final PlainPreprocessorEntity entity = new PlainPreprocessorEntity();
        entity.transformations.add(PlainTransformationEntity.defaultKeyTransformation());
        entity.transformations.add(PlainTransformationEntity.defaultSecretTransformation());
        return entity;
    }
}
