package com.hivemq.extensions.security.realm.jwt.introspection.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A basic introspection response model.
 * <p>
 * Only the "active" field is supported.
 */
public class IntrospectionResponse {

    private final boolean active;

    /**
     * required = true makes Jackson reject a response without "active" instead of defaulting it to
     * false.
     */
    @JsonCreator
    public IntrospectionResponse(@JsonProperty(value = "active", required = true) final boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
