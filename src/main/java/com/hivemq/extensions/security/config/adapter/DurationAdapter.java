/*
 * Converts between the XML schema duration type and java.time.Duration for JAXB, passing each
 * value through its ISO-8601 style text form in both directions.
 */
package com.hivemq.extensions.security.config.adapter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public class DurationAdapter extends XmlAdapter<Duration, java.time.Duration> {

    @Override
    @NotNull
    public java.time.Duration unmarshal(final @NotNull Duration v) {
        // Duration.parse accepts only days and smaller units, so a text form that carries years or
        // months is rejected here.
        return java.time.Duration.parse(v.toString());
    }

    @Override
    public @NotNull Duration marshal(final @NotNull java.time.Duration v) throws DatatypeConfigurationException {
        // A new DatatypeFactory is created on each call, and a failure to create one surfaces as
        // the declared checked exception.
        return DatatypeFactory.newInstance().newDuration(v.toString());
    }
}
