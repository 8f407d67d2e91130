/*
 * Base class for authentication manager entities. It gives each one an XML ID name and generates a
 * name after unmarshalling when none was given.
 */
package com.hivemq.extensions.security.config.entity.authentication;

import com.google.common.base.CaseFormat;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.UnmarshalUtil;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class AuthenticationManagerEntity {

    /**
     * Marked as XML ID, so it must be unique among all IDs in the document, realm names included.
     */
    @XmlID
    @XmlAttribute(required = false)
    private @NotNull String name;

    public @NotNull String getName() {
        return name;
    }

    /**
     * JAXB calls this after reading the element. The default name joins the parent class name, the
     * listener name for a listener pipeline, and this class name. For example, listener tcp with
     * SqlAuthenticationManagerEntity gives
     * ListenerPipelineEntityTcpSqlAuthenticationManagerEntity. Removing every "Entity" turns that
     * into listener-pipeline-tcp-sql-authentication-manager. The listener name is lowercased
     * first, so myListener contributes only a capitalised Mylistener.
     */
    void afterUnmarshal(final @NotNull Unmarshaller unmarshaller, final Object parent) {

        String prefix = "";

        // With no parent the prefix stays empty, and only this class's name is used.
        if (parent != null) {
            prefix = parent.getClass().getSimpleName();
        }

        if (parent instanceof ListenerPipelineEntity) {
            prefix = prefix + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, ((ListenerPipelineEntity) parent).getListener().toLowerCase());
        }

        name =  UnmarshalUtil.createNameIfNotPresent(prefix + this.getClass().getSimpleName(), getName());
    }
}
