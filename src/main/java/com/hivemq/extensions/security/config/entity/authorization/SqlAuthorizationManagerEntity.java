/*
 * Configures authorization backed by an SQL realm referenced by XML ID, with flags for using the
 * authorization key and role key; marked SuitableForCC.
 */
package com.hivemq.extensions.security.config.entity.authorization;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sql-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class SqlAuthorizationManagerEntity extends AuthorizationManagerEntity implements SuitableForCC {

    /**
     * Resolved by XML ID to an SqlRealmEntity declared in the same document.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @NotNull SqlRealmEntity realmEntity;

    /**
     * Unlike the LDAP manager, the authorization key is off by default; the initializer covers an
     * absent element.
     */
    @XmlElement(name = "use-authorization-key", defaultValue = "false")
    private @NotNull Boolean useKey = false;

    @XmlElement(name = "use-authorization-role-key", defaultValue = "true")
    private @NotNull Boolean useRoleKey = true;

    public @NotNull SqlRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public boolean isUseKey() {
        return useKey;
    }

    public boolean isUseRoleKey() {
        return useRoleKey;
    }
}
