package com.hivemq.extensions.security.config.entity.realm.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Jwt realms use jwt access tokens to authorize clients
 * and grant them access to their resources of the system.
 */
@XmlRootElement(name = "jwt-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class JwtRealmEntity extends RealmEntity {

    @XmlElement(name = "configuration", type = JwtConfigurationEntity.class)
    private @NotNull JwtConfigurationEntity configuration;

    public @NotNull JwtConfigurationEntity getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@NotNull JwtConfigurationEntity configuration) {
        this.configuration = configuration;
    }
}
