/*
 * Maps the value of an array schema's additionalItems keyword to an AdditionalItems model: object
 * content becomes a wrapped nested schema, false becomes a NoAdditionalItems marker, true yields
 * null, and every other token is reported through the context as an input mismatch.
 */
package com.fasterxml.jackson.module.jsonSchema.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;

import java.io.IOException;

public class AdditionalItemsDeserializer extends JsonDeserializer<ArraySchema.AdditionalItems> {

    @Override
    public ArraySchema.AdditionalItems deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        if (jp.hasCurrentToken()) {
            switch (jp.getCurrentTokenId()) {
                // object content is read as a nested schema
                case JsonTokenId.ID_START_OBJECT:
                // END_OBJECT and FIELD_NAME count as object content too, so readValue still builds
                // the nested schema when the opening brace was already consumed, as with the
                // closing token of an empty object.
                case JsonTokenId.ID_END_OBJECT:
                case JsonTokenId.ID_FIELD_NAME:
                    return new ArraySchema.SchemaAdditionalItems(ctxt.readValue(jp, JsonSchema.class));

                // true: additional items are allowed without restriction
                case JsonTokenId.ID_TRUE:
                    return null;

                case JsonTokenId.ID_FALSE:
                    return new ArraySchema.NoAdditionalItems();
            }
        }
        // Any other token, or no token, is reported as an input mismatch.
        return ctxt.reportInputMismatch(this,
                "additionalItems nodes can only be of type boolean or object, got token of type: %s", jp.getCurrentToken());
    }
}
