/*
 * Binds the sql-authentication-manager element. It adds only a required reference, by XML ID, to
 * an SQL realm, takes its name from the base class, and implements SuitableForCC.
 */
package com.hivemq.extensions.security.config.entity.authentication;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sql-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class SqlAuthenticationManagerEntity extends AuthenticationManagerEntity implements SuitableForCC {

    /**
     * The realm text must match the XML ID of an SqlRealmEntity in the document; JAXB sets this
     * field from that match.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @NotNull SqlRealmEntity realmEntity;

    public @NotNull SqlRealmEntity getRealmEntity() {
        return realmEntity;
    }
}
