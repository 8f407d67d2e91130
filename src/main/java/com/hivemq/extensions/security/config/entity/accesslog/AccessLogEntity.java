/*
 * Holds the access-log settings: an enabled flag, a file name, a sub folder and a write-through
 * flag. The field initializers give the values kept when the element or any of its children is
 * missing.
 */
package com.hivemq.extensions.security.config.entity.accesslog;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "access-log")
@XmlAccessorType(XmlAccessType.NONE)
public class AccessLogEntity {

    /**
     * The flags are boxed for binding, and isEnabled and isWriteThrough unbox them.
     */
    @XmlElement(name = "enabled", defaultValue = "true")
    private @NotNull Boolean enabled = true;

    @XmlElement(name = "file-name", defaultValue = "access")
    private @NotNull String fileName = "access";

    @XmlElement(name = "sub-folder", defaultValue = "access")
    private @NotNull String subFolder = "access";

    @XmlElement(name = "write-through", defaultValue = "false")
    private @NotNull Boolean writeThrough = false;

    public boolean isEnabled() {
        return enabled;
    }

    public @NotNull String getFileName() {
        return fileName;
    }

    public @NotNull String getSubFolder() {
        return subFolder;
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }

    /**
     * Only the two flags have setters, so code can change them after unmarshalling; the file name
     * and sub folder cannot be changed through this class.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setWriteThrough(final boolean writeThrough) {
        this.writeThrough = writeThrough;
    }
}
