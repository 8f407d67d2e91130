/*
 * Maps the ldap-configuration XML element onto a mutable bean through JAXB field binding. Because
 * the access type is NONE, only the annotated fields are read or written, and the getters and
 * setters play no part in unmarshalling. The element holds a wrapped list of LDAP servers, a
 * connection mode from the nested TlsType enum, an optional trust store, a base DN and simple-bind
 * credentials. Fields with initializers keep their defaults when the matching element is absent:
 * an empty server list, TCP, and an empty bind entity.
 */
package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "ldap-configuration")
public class LdapConfigurationEntity {

    /**
     * Entries inside the servers wrapper are matched through LdapServer's own root element,
     * ldap-server. The getter hands out this live list, so changes made through it change the
     * configuration itself.
     */
    @XmlElementWrapper(name = "servers", required = true)
    @XmlElementRef(name = "server")
    @NotNull
    private List<LdapServer> servers = new ArrayList<>();

    @XmlElement(name = "tls")
    @NotNull
    private TlsType tls = TlsType.TCP;

    /**
     * Stays null when no tls-trust-store element is given, since nothing initializes it.
     */
    @XmlElement(name = "tls-trust-store")
    @Nullable
    private TrustStoreEntity trustStore;

    @XmlElement(name = "base-dn",
            required = true)
    @NotNull
    private String baseDn;

    @XmlElement(name = "simple-bind",
            required = true)
    @NotNull
    private LdapSimpleBindEntity simpleBindEntity = new LdapSimpleBindEntity();

    @NotNull
    public List<LdapServer> getServers() {
        return servers;
    }

    public void setServers(@NotNull final List<LdapServer> servers) {
        this.servers = servers;
    }

    @NotNull
    public TlsType getTls() {
        return tls;
    }

    public void setTls(@NotNull final TlsType tls) {
        this.tls = tls;
    }

    @Nullable
    public TrustStoreEntity getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(@Nullable final TrustStoreEntity trustStore) {
        this.trustStore = trustStore;
    }

    @NotNull
    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(@Nullable final String baseDn) {
        this.baseDn = baseDn;
    }

    @NotNull
    public LdapSimpleBindEntity getSimpleBindEntity() {
        return simpleBindEntity;
    }

    public void setSimpleBindEntity(@Nullable final LdapSimpleBindEntity simpleBindEntity) {
        this.simpleBindEntity = simpleBindEntity;
    }

    /**
     * Maps lower-case XML tokens to constants; for example, the text start-tls unmarshals to
     * START_TLS and tcp to TCP.
     */
    @XmlType(name = "tls-type")
    @XmlEnum
    public enum TlsType {
        @XmlEnumValue("tcp")
        TCP,
        @XmlEnumValue("tls")
        TLS,
        @XmlEnumValue("start-tls")
        START_TLS
    }
}
