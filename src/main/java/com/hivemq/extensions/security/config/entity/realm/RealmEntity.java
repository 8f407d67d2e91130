/*
 * Abstract base for realms, holding a name and an enabled flag. XmlID makes the name the key that
 * XmlIDREF references in the same document resolve to.
 */
package com.hivemq.extensions.security.config.entity.realm;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class RealmEntity {

    @XmlID
    @XmlElement(name = "name", required = true)
    private @NotNull String name;

    /**
     * Starts true, so a realm stays enabled unless the XML or setEnabled turns it off.
     */
    @XmlElement(required = true)
    private boolean enabled = true;

    public @NotNull String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
