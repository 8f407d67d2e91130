/*
 * Describes copying a value from one ESEVariable into another, with an optional Codec named by the
 * encoding attribute; instances come from XML with required from and to elements, from the
 * setters, or from the two package-private factories that PlainPreprocessorEntity uses for its
 * default list.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.plain;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.crypto.Codec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "transformation")
public class PlainTransformationEntity {

    /**
     * Null when the encoding attribute is absent, meaning no Codec is configured for this
     * transformation.
     */
    @XmlAttribute(name = "encoding")
    protected @Nullable Codec encoding = null;

    @XmlElement(required = true)
    private @NotNull ESEVariable from;

    @XmlElement(required = true)
    private @NotNull ESEVariable to;

    public @NotNull ESEVariable getFrom() {
        return from;
    }

    public @NotNull ESEVariable getTo() {
        return to;
    }

    public void setFrom(@NotNull final ESEVariable from) {
        this.from = from;
    }

    public void setTo(@NotNull final ESEVariable to) {
        this.to = to;
    }

    public void setEncoding(@Nullable final Codec encoding) {
        this.encoding = encoding;
    }

    public @Nullable Codec getEncoding() {
        return encoding;
    }

    /**
     * Default mapping from MQTT username to the authentication key, with no encoding set.
     */
    static @NotNull PlainTransformationEntity defaultKeyTransformation() {
        final PlainTransformationEntity entity = new PlainTransformationEntity();
        entity.from = ESEVariable.MQTT_USERNAME;
        entity.to = ESEVariable.AUTHENTICATION_KEY;
        return entity;
    }

    /**
     * Default mapping from MQTT password to the byte secret, leaving encoding null as well.
     */
    static @NotNull PlainTransformationEntity defaultSecretTransformation() {
        final PlainTransformationEntity entity = new PlainTransformationEntity();
        entity.from = ESEVariable.MQTT_PASSWORD;
        entity.to = ESEVariable.AUTHENTICATION_BYTE_SECRET;
        return entity;
    }
}
