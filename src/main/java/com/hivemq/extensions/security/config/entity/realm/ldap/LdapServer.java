/*
 * Holds one LDAP host and port, bound from the host and port child elements of an ldap-server
 * element. The no-argument constructor serves JAXB and the two-argument one builds entries in
 * code.
 */
package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "ldap-server")
public class LdapServer {

    @XmlElement(required = true)
    @NotNull
    private String host;

    /**
     * Stays 389 when the port element is absent; getPort unboxes this Integer to an int.
     */
    @XmlElement
    @NotNull
    private Integer port = 389;

    public LdapServer() {
    }

    public LdapServer(@NotNull final String host, @NotNull final Integer port) {
        this.host = host;
        this.port = port;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

}
