/*
 * Lets JAXB bind trimmed element text to a java.nio.file.Path, and writes a Path back as its
 * absolute path string.
 */
package com.hivemq.extensions.security.config.adapter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.file.Path;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PathAdapter extends XmlAdapter<String, Object> {

    @Override
    public Object unmarshal(final @NotNull String v) {
        // Whitespace around the value, such as an indented line break inside the element, is
        // trimmed before the path is built.
        return Path.of(v.trim());
    }

    @Override
    public String marshal(final @NotNull Object v) {
        if (v instanceof Path) {
            return ((Path) v).toAbsolutePath().toString();
        }
        // The bound type is Object, so any value that is not a Path is refused.
        throw new IllegalArgumentException("This adapter can only be used for java.nio.file.Path objects.");
    }
}
