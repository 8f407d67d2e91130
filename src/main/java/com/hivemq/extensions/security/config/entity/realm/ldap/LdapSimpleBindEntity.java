/*
 * Carries simple-bind credentials, bound from the required rdns and userPassword child elements of
 * a simple-bind element. The no-argument constructor leaves both strings null until JAXB fills
 * them. The class offers only getters, so values given outside unmarshalling must come through the
 * two-argument constructor.
 */
package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "simple-bind")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapSimpleBindEntity {
    @XmlElement(required = true)
    @NotNull
    private String rdns;

    @XmlElement(required = true)
    @NotNull
    private String userPassword;

    public LdapSimpleBindEntity() {
    }

    public LdapSimpleBindEntity(@NotNull final String rdns, @NotNull final String userPassword) {
        this.rdns = rdns;
        this.userPassword = userPassword;
    }

    @NotNull
    public String getRdns() {
        return rdns;
    }

    @NotNull
    public String getUserPassword() {
        return userPassword;
    }
}
