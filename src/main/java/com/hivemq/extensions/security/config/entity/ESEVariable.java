/*
 * Lists the variables the configuration can name, each with a hyphenated name, a text or byte
 * kind, and a constant flag. Entries that carry XmlEnumValue are read from XML under that
 * hyphenated text. The last two entries have no such mark, so JAXB maps them by their Java
 * constant names.
 */
package com.hivemq.extensions.security.config.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ese-variable")
@XmlEnum
@XmlAccessorType(XmlAccessType.NONE)
public enum ESEVariable {
    /**
     * The five MQTT entries and the two entries at the end are the only ones flagged constant;
     * among the MQTT entries, password and authentication data are byte-typed and the others are
     * strings.
     */
    @XmlEnumValue("mqtt-clientid") MQTT_CLIENTID("mqtt-clientid", Type.STRING, true),
    @XmlEnumValue("mqtt-username") MQTT_USERNAME("mqtt-username", Type.STRING, true),
    @XmlEnumValue("mqtt-password") MQTT_PASSWORD("mqtt-password", Type.BYTE, true),
    @XmlEnumValue("mqtt-authentication-method") MQTT_AUTHENTICATION_METHOD("mqtt-authentication-method", Type.STRING, true),
    @XmlEnumValue("mqtt-authentication-data") MQTT_AUTHENTICATION_DATA("mqtt-authentication-data", Type.BYTE, true),

    /**
     * Six numbered byte slots and six numbered string slots, none constant; for each one the XML
     * text and getName return the same value.
     */
    @XmlEnumValue("byte-1") GP_BYTE_1("byte-1", Type.BYTE, false),
    @XmlEnumValue("byte-2") GP_BYTE_2("byte-2", Type.BYTE, false),
    @XmlEnumValue("byte-3") GP_BYTE_3("byte-3", Type.BYTE, false),
    @XmlEnumValue("byte-4") GP_BYTE_4("byte-4", Type.BYTE, false),
    @XmlEnumValue("byte-5") GP_BYTE_5("byte-5", Type.BYTE, false),
    @XmlEnumValue("byte-6") GP_BYTE_6("byte-6", Type.BYTE, false),
    @XmlEnumValue("string-1") GP_STRING_1("string-1", Type.STRING, false),
    @XmlEnumValue("string-2") GP_STRING_2("string-2", Type.STRING, false),
    @XmlEnumValue("string-3") GP_STRING_3("string-3", Type.STRING, false),
    @XmlEnumValue("string-4") GP_STRING_4("string-4", Type.STRING, false),
    @XmlEnumValue("string-5") GP_STRING_5("string-5", Type.STRING, false),
    @XmlEnumValue("string-6") GP_STRING_6("string-6", Type.STRING, false),

    /**
     * Of these four key entries, only AUTHENTICATION_BYTE_SECRET holds bytes.
     */
    @XmlEnumValue("authentication-key") AUTHENTICATION_KEY("authentication-key", Type.STRING, false),
    @XmlEnumValue("authentication-byte-secret") AUTHENTICATION_BYTE_SECRET("authentication-byte-secret", Type.BYTE, false),

    @XmlEnumValue("authorization-key") AUTHORIZATION_KEY("authorization-key", Type.STRING, false),
    @XmlEnumValue("authorization-role-key") AUTHORIZATION_ROLE_KEY("authorization-role-key", Type.STRING, false),

    /**
     * These two appear in XML as CONTROL_CENTER_LOGIN and CONTROL_CENTER_PASSWORD, while getName
     * still returns the hyphenated form.
     */
    CONTROL_CENTER_LOGIN("control-center-login", Type.STRING, true),
    CONTROL_CENTER_PASSWORD("control-center-password", Type.STRING, true);

    /**
     * Stored apart from the Java constant name; for every annotated entry it matches the
     * XmlEnumValue text.
     */
    @NotNull
    private final String name;
    @NotNull
    private final Type type;

    /**
     * Set per entry at declaration; in this enum it is only stored and returned.
     */
    private final boolean constant;

    ESEVariable(@NotNull final String name, @NotNull final Type type, final boolean constant) {
        this.name = name;
        this.type = type;
        this.constant = constant;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull Type getType() {
        return type;
    }

    public boolean isConstant() {
        return constant;
    }

    /**
     * Marks whether a variable holds text or bytes; each entry picks one of the two.
     */
    public enum Type {
        STRING, BYTE
    }
}
