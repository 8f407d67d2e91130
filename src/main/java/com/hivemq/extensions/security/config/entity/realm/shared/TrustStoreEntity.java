/*
 * Describes a trust-store element whose text content is the store's path, converted to a Path by
 * PathAdapter. Its password and type attributes supply the store's password and format. When the
 * type attribute is missing the format stays JKS, and the password stays null when omitted.
 * Instances have no setters, so their values come either from JAXB or from the three-argument
 * constructor.
 */
package com.hivemq.extensions.security.config.entity.realm.shared;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.adapter.PathAdapter;

import java.nio.file.Path;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "trust-store")
public class TrustStoreEntity {

    @XmlValue
    @XmlJavaTypeAdapter(PathAdapter.class)
    @NotNull
    private Path value;

    @XmlAttribute(name = "password")
    @Nullable
    private String password;

    @XmlAttribute(name = "type")
    @NotNull
    private String type = "JKS";

    public TrustStoreEntity() {
    }

    public TrustStoreEntity(@NotNull final Path value, @Nullable final String password, @NotNull final String type) {
        this.value = value;
        this.password = password;
        this.type = type;
    }

    @NotNull
    public Path getValue() {
        return value;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @NotNull
    public String getType() {
        return type;
    }
}
