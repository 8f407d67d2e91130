/*
 * Maps the value of an object schema's additionalProperties keyword to an AdditionalProperties
 * model: object content is read as a nested schema and wrapped, false maps to the shared
 * NoAdditionalProperties instance, true yields null, and any other token fails as an input
 * mismatch.
 */
package com.fasterxml.jackson.module.jsonSchema.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;

import java.io.IOException;

public class AdditionalPropertiesDeserializer extends JsonDeserializer<ObjectSchema.AdditionalProperties> {
    @Override
    public ObjectSchema.AdditionalProperties deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        if (jp.hasCurrentToken()) {
            switch (jp.getCurrentTokenId()) {
                // object content is read as a nested schema
                case JsonTokenId.ID_START_OBJECT:
                // END_OBJECT and FIELD_NAME are accepted so the nested read still works when the
                // parser is already past the opening brace, for example on the closing token of an
                // empty object.
                case JsonTokenId.ID_END_OBJECT:
                case JsonTokenId.ID_FIELD_NAME:
                    return new ObjectSchema.SchemaAdditionalProperties(ctxt.readValue(jp, JsonSchema.class));

                // true: additional properties are allowed without restriction
                case JsonTokenId.ID_TRUE:
                    return null;

                case JsonTokenId.ID_FALSE:
                    return ObjectSchema.NoAdditionalProperties.instance;
            }
        }
        // Reached for any other token or when there is no current token.
        return ctxt.reportInputMismatch(this,
                "additionalProperties nodes can only be of type boolean or object, got token of type: %s",
                jp.getCurrentToken());
    }
}
