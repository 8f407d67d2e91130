/*
 * Root JAXB binding for the enterprise-security-extension document, holding its version attribute,
 * runtime and access-log settings, and the realm and pipeline lists. Fields are bound directly and
 * there are no setters, so unmarshalling fills the fields and callers read them through the
 * getters. The runtime and access-log sections are optional and keep default-constructed entities
 * when their elements are absent. Realm and pipeline children are bound to a fixed set of
 * subclasses by element name and kept in document order.
 */
package com.hivemq.extensions.security.config.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.accesslog.AccessLogEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enterprise-security-extension")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityExtensionConfiguration {

    /**
     * Has no initializer, so it stays null when the attribute is missing.
     */
    @XmlAttribute(name = "version")
    private @NotNull String version;

    /**
     * The initializer supplies defaults, and JAXB replaces this object only when a runtime element
     * is present.
     */
    @XmlElementRef(required = false)
    private @NotNull RuntimeEntity runtimeEntity=  new RuntimeEntity();

    @XmlElementRef(required = false)
    private @NotNull AccessLogEntity accessLogEntity = new AccessLogEntity();

    /**
     * The realms wrapper is required, and each child becomes an SQL, JWT or LDAP realm entity
     * depending on its element name. getRealms returns this same list object.
     */
    @XmlElementWrapper(name = "realms", required = true)
    @XmlElementRefs({
            @XmlElementRef(type = SqlRealmEntity.class),
            @XmlElementRef(type = JwtRealmEntity.class),
            @XmlElementRef(type = LdapRealmEntity.class)
    })
    private @NotNull List<RealmEntity> realms = new ArrayList<>();

    /**
     * Pipelines follow the same pattern: listener and control-center pipeline elements inside a
     * required pipelines wrapper.
     */
    @XmlElementWrapper(name = "pipelines", required = true)
    @XmlElementRefs({
            @XmlElementRef(type = ListenerPipelineEntity.class),
            @XmlElementRef(type = ControlCenterPipelineEntity.class)
    })
    private @NotNull List<PipelineEntity> pipelines = new ArrayList<>();

    public @NotNull String getVersion() {
        return version;
    }

    public @NotNull RuntimeEntity getRuntimeEntity() {
        return runtimeEntity;
    }

    public @NotNull AccessLogEntity getAccessLogEntity() {
        return accessLogEntity;
    }

    public @NotNull List<RealmEntity> getRealms() {
        return realms;
    }

    public @NotNull List<PipelineEntity> getPipelines() {
        return pipelines;
    }
}
