/*
 * Configures authorization backed by an LDAP realm referenced by XML ID, with flags for directory
 * descent and for using the authorization key and role key.
 */
package com.hivemq.extensions.security.config.entity.authorization;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapAuthorizationManagerEntity extends AuthorizationManagerEntity implements SuitableForCC {

    /**
     * The realm element's text is an XML ID that JAXB resolves to an LdapRealmEntity declared
     * elsewhere in the same document.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @NotNull LdapRealmEntity realmEntity;

    /**
     * Field initializers supply the defaults when an element is absent: directory descent is off,
     * while both key flags below are on.
     */
    @XmlElement(name = "directory-descent", defaultValue = "false")
    private @NotNull Boolean directoryDescent = false;

    @XmlElement(name = "use-authorization-key", defaultValue = "true")
    private @NotNull Boolean useKey = true;

    @XmlElement(name = "use-authorization-role-key", defaultValue = "true")
    private @NotNull Boolean useRoleKey = true;

    public @NotNull LdapRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public boolean getDirectoryDescent() {
        return directoryDescent;
    }

    public boolean isUseKey() {
        return useKey;
    }

    public boolean isUseRoleKey() {
        return useRoleKey;
    }
}
