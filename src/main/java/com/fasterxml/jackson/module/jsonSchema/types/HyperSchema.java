/*
 * Models a JSON Hyper-Schema as a schema with extra string hints and an array of link
 * descriptions, each field bound by Jackson through its annotation. Equality is value-based:
 * equals screens the argument, _equals compares each local field and then defers to the base
 * schema's fields, and the nested link type follows the same pattern with its own null-safe
 * helper.
 */
package com.fasterxml.jackson.module.jsonSchema.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatTypes;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;

import java.lang.annotation.Annotation;

/**
 * This is Jackson's representation of the JSON Hyper-Schema json-schema.org
 */
public class HyperSchema extends JsonSchema {
    /**
     * No JSON type is reported for a hyper-schema; callers get null rather than a JsonFormatTypes
     * value.
     */
    @Override
    public JsonFormatTypes getType() {
        return null;
    }

    @JsonProperty
    protected String readOnly;
    @JsonProperty
    protected String contentEncoding;
    @JsonProperty
    protected String pathStart;
    @JsonProperty
    protected String mediaType;

    @JsonProperty
    protected String fragmentResolution;
    @JsonProperty
    protected LinkDescriptionObject[] links;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof HyperSchema)) return false;
        return _equals((HyperSchema) o);
    }

    /**
     * Short-circuits on the first differing field; links go through the inherited arraysEqual
     * helper, and the base schema's fields are checked last.
     */
    protected boolean _equals(final HyperSchema o) {
        return equals(readOnly, o.readOnly)
                && equals(contentEncoding, o.contentEncoding)
                && equals(pathStart, o.pathStart)
                && equals(mediaType, o.mediaType)
                && equals(fragmentResolution, o.fragmentResolution)
                && arraysEqual(links, o.links)
                && super._equals(o);
    }

    /**
     * Describes one entry of the links array; two entries are equal only when all six fields
     * match.
     */
    public static class LinkDescriptionObject {
        @JsonProperty
        protected String href;
        @JsonProperty
        protected String rel;
        @JsonProperty
        protected JsonSchema targetSchema;
        @JsonProperty
        protected String method;
        @JsonProperty
        protected String enctype;
        @JsonProperty
        protected JsonSchema jsonSchema;

        public LinkDescriptionObject(Annotation readOnly) {

        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (o == null) return false;
            if (!(o instanceof LinkDescriptionObject)) return false;
            return _equals((LinkDescriptionObject) o);
        }

        protected boolean _equals(final LinkDescriptionObject o) {
            return     equals(href, o.href)
                    && equals(rel, o.rel)
                    && equals(targetSchema, o.targetSchema)
                    && equals(method, o.method)
                    && equals(enctype, o.enctype)
                    && equals(jsonSchema, o.jsonSchema)
                    ;
        }

        /**
         * Null-safe: two nulls match, null never matches a non-null value, otherwise the left
         * operand's equals decides.
         */
        protected static boolean equals(final Object a, final Object b) {
            return (a == null) ? (b == null) : a.equals(b);
        }
    }

}
