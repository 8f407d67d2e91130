/*
 * Maps one JWT claim name to the ESEVariable that receives its value; it is read from a
 * jwt-extraction element with both children required, or built directly with the two-argument
 * constructor.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "jwt-extraction")
public class JwtExtractionEntity {

    @XmlElement(required = true, name = "jwt-claim")
    private @NotNull String claim;

    @XmlElement(required = true, name = "ese-variable")
    private @NotNull ESEVariable variable;

    /**
     * No-argument constructor lets JAXB instantiate the entity before it fills the fields.
     */
    public JwtExtractionEntity() {
    }

    public JwtExtractionEntity(final @NotNull String claim, final @NotNull ESEVariable variable) {
        this.claim = claim;
        this.variable = variable;
    }

    public @NotNull String getClaim() {
        return claim;
    }

    public @NotNull ESEVariable getVariable() {
        return variable;
    }
}
