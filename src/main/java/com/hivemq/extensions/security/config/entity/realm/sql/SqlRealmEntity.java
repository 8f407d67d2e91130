/*
 * Binds the sql-realm element as a RealmEntity subclass carrying one DbConfigurationEntity.
 * Through the element reference, the child is recognized by DbConfigurationEntity's own root
 * element, configuration. Unlike the LDAP realm, the field has no initializer and stays null until
 * set.
 */
package com.hivemq.extensions.security.config.entity.realm.sql;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sql-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class SqlRealmEntity extends RealmEntity {

    @XmlElementRef(name = "configuration",
            type = DbConfigurationEntity.class)
    @NotNull
    private DbConfigurationEntity configuration;

    @NotNull
    public DbConfigurationEntity getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@NotNull final DbConfigurationEntity configuration) {
        this.configuration = configuration;
    }
}
