/*
 * Maps one certificate attribute to one variable: field says which attribute, variable says where
 * its value goes. The nested enum binds hyphenated XML names to constants, and each constant
 * carries the variable type its attribute yields. All four constants use STRING. Only the two
 * annotated fields bind, because of XmlAccessType.NONE.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.x509;

import com.google.common.base.CaseFormat;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents rules to extract specific x509 attributes to ese variables.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "x509-extraction")
public class X509ExtractionEntity {

    @XmlElement(required = true, name = "x509-field")
    private @NotNull X509Field field;

    @XmlElement(required = true, name = "ese-variable")
    private @NotNull ESEVariable variable;

    /**
     * Lets code build an extraction directly, without unmarshalling XML.
     */
    public X509ExtractionEntity(@NotNull X509Field field, @NotNull ESEVariable variable) {
        this.field = field;
        this.variable = variable;
    }

    /**
     * JAXB needs this no-argument constructor to create the object before it fills both fields
     * from the x509-field and ese-variable elements.
     */
    public X509ExtractionEntity() {
    }

    public @NotNull X509Field getField() {
        return field;
    }

    public @NotNull ESEVariable getVariable() {
        return variable;
    }

    @XmlType(name = "x509-field")
    @XmlEnum
    public enum X509Field {
        @XmlEnumValue("issuer-common-name")
        ISSUER_COMMON_NAME(ESEVariable.Type.STRING),
        @XmlEnumValue("subject-common-name")
        SUBJECT_COMMON_NAME(ESEVariable.Type.STRING),
        @XmlEnumValue("issuer-alternative-common-names")
        ISSUER_ALTERNATIVE_COMMON_NAMES(ESEVariable.Type.STRING),
        @XmlEnumValue("subject-alternative-common-names")
        SUBJECT_ALTERNATIVE_COMMON_NAMES(ESEVariable.Type.STRING);

        /**
         * Fixed per constant when it is declared; getType returns it unchanged.
         */
        private final @NotNull ESEVariable.Type type;

        X509Field(@NotNull final ESEVariable.Type type) {
            this.type = type;
        }

        public @NotNull ESEVariable.Type getType() {
            return type;
        }

        @Override
        public String toString() {
            // Converts the constant name with Guava CaseFormat, so SUBJECT_COMMON_NAME becomes
            // subject-common-name, the same text as its XmlEnumValue.
            return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_HYPHEN, name());
        }
    }
}
