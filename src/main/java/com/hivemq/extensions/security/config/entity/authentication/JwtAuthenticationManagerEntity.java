/*
 * Binds the jwt-authentication-manager element: a required reference to a JWT realm by XML ID,
 * plus a validation block. The validation block nests expiry grace, introspection, reserved claims
 * and custom claims, each bound by its own static nested class. The field initializers create
 * default nested objects, which stay in place when their elements are absent.
 */
package com.hivemq.extensions.security.config.entity.authentication;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "jwt-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class JwtAuthenticationManagerEntity extends AuthenticationManagerEntity {

    /**
     * JAXB resolves the realm element's text to the realm entity whose XML ID matches it.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @NotNull JwtRealmEntity realmEntity;

    /**
     * A manager without jwt-validation still gets a fresh Validation with a grace value of 300 and
     * introspection off.
     */
    @XmlElement(name = "jwt-validation")
    private @NotNull Validation validation = new Validation();

    public @NotNull JwtRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public @NotNull Validation getValidation() {
        return validation;
    }

    @XmlRootElement(name = "jwt-validation")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class Validation {

        /**
         * The int constructor sets the same 300 as the ExpGrace field initializer, and the
         * disconnect flag stays false.
         */
        @XmlElement(name = "exp-grace")
        private @NotNull ExpGrace expGrace = new ExpGrace(300);

        /**
         * Defaults to introspection off, with a sampling value of 1.0.
         */
        @XmlElement(name = "enable-introspection", defaultValue = "false")
        private @NotNull Introspection introspection = new Introspection();

        @XmlElement(name = "reserved-claims")
        private @NotNull ReservedClaims reservedClaims = new ReservedClaims();

        /**
         * Each claim child inside custom-claims becomes a CustomClaim; if the wrapper is absent,
         * the list stays empty.
         */
        @XmlElementWrapper(name = "custom-claims")
        @XmlElements(@XmlElement(name = "claim", type = CustomClaim.class))
        private @NotNull ArrayList<CustomClaim> customClaims = new ArrayList<>();

        public @NotNull ExpGrace getExpGrace() {
            return expGrace;
        }

        public @NotNull Introspection getIntrospection() {
            return introspection;
        }

        public @NotNull ReservedClaims getReservedClaims() {
            return reservedClaims;
        }

        public @NotNull ArrayList<CustomClaim> getCustomClaims() {
            return customClaims;
        }
    }

    /**
     * The element text is the grace value and the disconnect-after-expiry attribute is a flag. For
     * example, text 60 with that attribute set to true gives get() 60 and isDisconnect() true.
     */
    @XmlRootElement(name = "exp-grace")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class ExpGrace {

        @XmlValue
        private @NotNull Integer value = 300;

        @XmlAttribute(name = "disconnect-after-expiry")
        private @NotNull Boolean disconnect = false;

        public ExpGrace(final int value) {
            this.value = value;
        }

        /**
         * JAXB needs this no-argument constructor; it keeps the field defaults of 300 and false.
         */
        public ExpGrace() {

        }

        public int get() {
            return value;
        }

        public boolean isDisconnect() {
            return disconnect;
        }
    }

    /**
     * The element text switches introspection on or off, and the sampling attribute is stored in
     * percentage, which defaults to 1.0.
     */
    @XmlRootElement(name = "enable-introspection")
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlType(name = "enable-introspection")
    public static class Introspection {

        @XmlValue
        private @NotNull Boolean value = false;

        @XmlAttribute(name = "sampling")
        private @NotNull Double percentage = 1.d;

        public boolean get() {
            return value;
        }

        public double getPercentage() {
            return percentage;
        }

        public void setValue(final boolean value) {
            this.value = value;
        }

        public void setPercentage(final double percentage) {
            this.percentage = percentage;
        }
    }

    /**
     * Each of the four reserved claims stays null when its element is absent, so readers must
     * check for null. The iss text is split on whitespace; for example, text a b binds to a
     * two-entry list.
     */
    @XmlRootElement(name = "reserved-claims")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class ReservedClaims {

        @XmlElement(name = "aud")
        private @Nullable String aud;

        @XmlElement(name = "sub")
        private @Nullable String sub;

        @XmlElement(name = "iss")
        @XmlList
        private @Nullable List<String> iss;

        @XmlElement(name = "scope")
        private @Nullable Scope scope;

        public @Nullable String getAud() {
            return aud;
        }

        public @Nullable String getSub() {
            return sub;
        }

        public @Nullable List<String> getIss() {
            return iss;
        }

        public @Nullable Scope getScope() {
            return scope;
        }

        public void setAud(final @Nullable String aud) {
            this.aud = aud;
        }

        public void setSub(final @Nullable String sub) {
            this.sub = sub;
        }

        public void setIss(final @Nullable List<String> iss) {
            this.iss = iss;
        }

        public void setScope(final @Nullable Scope scope) {
            this.scope = scope;
        }
    }

    /**
     * Name and value are both required child elements. The no-argument constructor is for JAXB,
     * and the two-argument one builds claims in code.
     */
    @XmlRootElement(name = "claim")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class CustomClaim {

        @XmlElement(name = "name", required = true)
        private @NotNull String name;

        @XmlElement(name = "value", required = true)
        private @NotNull String value;

        public CustomClaim() {

        }

        public CustomClaim(final @NotNull String name, final @NotNull String value) {
            this.name = name;
            this.value = value;
        }

        public @NotNull String getName() {
            return name;
        }

        public @NotNull String getValue() {
            return value;
        }
    }

    /**
     * The element text is a whitespace-separated list, and alt is an optional attribute. For
     * example, text read write gives a value list of read and write, with alt null if the
     * attribute is left out.
     */
    @XmlRootElement(name = "scope")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class Scope {

        @XmlAttribute
        private @Nullable String alt;

        @XmlValue
        @XmlList
        private @NotNull List<String> value = new ArrayList<>();

        public Scope() {
        }

        public Scope(final @Nullable String alt, final @NotNull List<String> value) {
            this.alt = alt;
            this.value = value;
        }

        public @Nullable String getAlt() {
            return alt;
        }

        public @NotNull List<String> getValue() {
            return value;
        }
    }
}
