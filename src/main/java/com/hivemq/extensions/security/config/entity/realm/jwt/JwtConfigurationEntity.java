/*
 * Holds a JWT realm's settings as read from XML: the JWKS endpoint, a default cache duration, an
 * optional trust store, an optional introspection endpoint and optional simple-auth data. Only
 * annotated fields bind because of XmlAccessType.NONE, and the setters let code build or adjust a
 * configuration. The nested Introspection type reads the endpoint URI from the element's text and
 * a timeout from an attribute.
 */
package com.hivemq.extensions.security.config.entity.realm.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.SimpleAuthEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A configuration object for jwt realms.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "jwt-configuration")
public class JwtConfigurationEntity {

    // jwks
    @XmlElement(name = "jwks-endpoint", required = true)
    private @NotNull URI jwks;

    /**
     * Stays at 1800 when the element is absent, because JAXB leaves the initializer's value in
     * place.
     */
    @XmlElement(name = "jwks-default-cache-duration", required = false, defaultValue = "1800")
    private @NotNull Integer cacheDuration = 1800;

    @XmlElement(name = "tls-trust-store", required = false)
    private @Nullable TrustStoreEntity trustStore;

    // introspection
    @XmlElement(name = "introspection-endpoint", required = false)
    private @Nullable Introspection introspection = new Introspection();

    @XmlElement(name = "simple-auth", required = false)
    private @Nullable SimpleAuthEntity simpleAuthEntity;


    public @NotNull URI getJwks() {
        return jwks;
    }

    /**
     * Unboxes the stored Integer to an int.
     */
    public int getCacheDuration() {
        return cacheDuration;
    }

    public @Nullable TrustStoreEntity getTrustStore() {
        return trustStore;
    }

    /**
     * Non-null unless set to null, because the field starts as an empty Introspection. A missing
     * endpoint shows up instead as get() returning null.
     */
    public @Nullable Introspection getIntrospection() {
        return introspection;
    }

    public @Nullable SimpleAuthEntity getSimpleAuthEntity() {
        return simpleAuthEntity;
    }

    public void setJwks(@NotNull URI jwks) {
        this.jwks = jwks;
    }

    public void setCacheDuration(int duration) {
        this.cacheDuration = duration;
    }

    public void setTrustStore(@Nullable TrustStoreEntity trustStore) {
        this.trustStore = trustStore;
    }

    public void setIntrospection(@Nullable Introspection introspection) {
        this.introspection = introspection;
    }

    public void setSimpleAuthEntity(@Nullable SimpleAuthEntity simpleAuthEntity) {
        this.simpleAuthEntity = simpleAuthEntity;
    }

    @XmlRootElement(name = "introspection-endpoint")
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlType(name = "introspection-endpoint")
    public static class Introspection {

        /**
         * Binds the element's text content, so the URI is the text between the
         * introspection-endpoint tags.
         */
        @XmlValue
        private @Nullable URI value;

        /**
         * Defaults to 5000 when the timeout attribute is absent. Both constructors leave it at
         * that value.
         */
        @XmlAttribute(name = "timeout")
        private @NotNull Integer timeout = 5000;

        public Introspection() {
        }

        public Introspection(@Nullable URI value) {
            this.value = value;
        }

        public @Nullable URI get() {
            return value;
        }

        public int getTimeout() {
            return timeout;
        }
    }
}
