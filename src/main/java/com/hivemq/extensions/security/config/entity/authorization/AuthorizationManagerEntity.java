package com.hivemq.extensions.security.config.entity.authorization;

import com.google.common.base.CaseFormat;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.UnmarshalUtil;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class AuthorizationManagerEntity {

    /**
     * Marked as XML ID, so it must be unique among all IDs in the document, realm names included.
     */
    @XmlID
    @XmlAttribute(required = false)
    private @NotNull String name;

    public String getName() {
        return name;
    }

    // JAXB callback: derives a default name from the parent element when none is configured
    void afterUnmarshal(final @NotNull Unmarshaller unmarshaller, final @Nullable Object parent) {
        // With no parent, the prefix stays empty and only this class's simple name is used.
        String parentName = "";
        if (parent != null) {
            parentName = parent.getClass().getSimpleName();
        }

        // The listener is lowercased first, so "TCP" or "tcp" both become "Tcp". That gives, for
        // example, "ListenerPipelineEntityTcpSqlAuthorizationManagerEntity", which keeps managers
        // under different listeners apart.
        if (parent instanceof ListenerPipelineEntity) {
            final String listenerName = ((ListenerPipelineEntity) parent).getListener().toLowerCase();
            parentName += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, listenerName);
        }
        name = UnmarshalUtil.createNameIfNotPresent(parentName + this.getClass().getSimpleName(), getName());
    }
}
