/*
 * Binds the ldap-realm element as a RealmEntity subclass whose only own content is one required
 * configuration element, read as an LdapConfigurationEntity. The field starts with an empty
 * configuration object, so getConfiguration returns a non-null value even before unmarshalling or
 * when the element is missing.
 */
package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapRealmEntity extends RealmEntity {

    @XmlElement(name = "configuration",
            required = true,
            type = LdapConfigurationEntity.class)
    @NotNull
    private LdapConfigurationEntity configuration = new LdapConfigurationEntity();

    @NotNull
    public LdapConfigurationEntity getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@NotNull final LdapConfigurationEntity configuration) {
        this.configuration = configuration;
    }
}
