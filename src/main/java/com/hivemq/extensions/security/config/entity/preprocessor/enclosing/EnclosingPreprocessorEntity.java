/*
 * Base for preprocessors whose placeholders are delimited by prefix and postfix XML attributes,
 * which default to {{ and }} when absent.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.enclosing;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class EnclosingPreprocessorEntity extends PreprocessorEntity {

    @XmlAttribute(name = "prefix")
    protected @NotNull String prefix = "{{";

    @XmlAttribute(name = "postfix")
    protected @NotNull String postfix = "}}";

}
