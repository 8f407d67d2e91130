/*
 * Binds the ldap-authentication-manager element: a required reference to an LDAP realm by XML ID,
 * the clients relative names, the uid attribute name and an optional required object class. Every
 * field has a setter, so it can be changed after unmarshalling. Like the SQL manager, and unlike
 * the JWT manager, it implements SuitableForCC.
 */
package com.hivemq.extensions.security.config.entity.authentication;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapAuthenticationManagerEntity extends AuthenticationManagerEntity implements SuitableForCC {

    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @NotNull LdapRealmEntity realmEntity;

    /**
     * JAXB writes only fields whose elements it reads, so the initializer value clients stays when
     * the element is missing.
     */
    @XmlElement(name = "clients-rdns", required = true)
    private @NotNull String clientsRdns = "clients";

    /**
     * The name of the uid attribute defaults to uid when no element is given.
     */
    @XmlElement(name = "uid-attribute")
    private @NotNull String uidAttribute = "uid";

    /**
     * Null unless the element is present, so readers must handle the case where no object class is
     * required.
     */
    @XmlElement(name = "required-object-class")
    private @Nullable String requiredObjectClass = null;

    public @NotNull LdapRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public void setRealmEntity(final @NotNull LdapRealmEntity realmEntity) {
        this.realmEntity = realmEntity;
    }

    public @NotNull String getClientsRdns() {
        return clientsRdns;
    }

    public void setClientsRdns(final @NotNull String clientsRdns) {
        this.clientsRdns = clientsRdns;
    }

    public @NotNull String getUidAttribute() {
        return uidAttribute;
    }

    public void setUidAttribute(final @NotNull String uidAttribute) {
        this.uidAttribute = uidAttribute;
    }

    public @Nullable String getRequiredObjectClass() {
        return requiredObjectClass;
    }

    public void setRequiredObjectClass(final @Nullable String requiredObjectClass) {
        this.requiredObjectClass = requiredObjectClass;
    }
}
