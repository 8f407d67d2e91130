package com.hivemq.extensions.security.config.entity.realm.shared;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds to a <simple-auth> element: the basic credentials <user-name> and <password> that a
 * realm sends to its endpoint.
 */
@XmlRootElement(name = "simple-auth")
@XmlAccessorType(XmlAccessType.NONE)
public class SimpleAuthEntity {

    @XmlElement(name = "user-name", required = true)
    private @NotNull String userName;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    public @NotNull String getUserName() {
        return userName;
    }

    public @NotNull String getPassword() {
        return password;
    }
}
