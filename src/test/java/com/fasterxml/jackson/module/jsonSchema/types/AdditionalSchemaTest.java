/*
 * Checks how Jackson's JSON Schema module reads additionalItems and additionalProperties into the
 * schema types. Two helpers put a value into a minimal array or object schema, deserialize it and
 * return the parsed field. Each test then checks four kinds of value.
 */
package com.fasterxml.jackson.module.jsonSchema.types;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 14: additionalItems and additionalProperties read as true, false or a schema. */
class AdditionalSchemaTest {

    final ObjectMapper mapper = new ObjectMapper();

    ArraySchema.AdditionalItems items(final String value) throws Exception {
        return mapper.readValue("{\"type\":\"array\",\"additionalItems\":" + value + "}", JsonSchema.class)
                .asArraySchema().getAdditionalItems();
    }

    ObjectSchema.AdditionalProperties properties(final String value) throws Exception {
        return mapper.readValue("{\"type\":\"object\",\"additionalProperties\":" + value + "}", JsonSchema.class)
                .asObjectSchema().getAdditionalProperties();
    }

    @Test
    void additionalItems() throws Exception {
        // true gives null, false the marker class for no extras, and a schema object the schema
        // wrapper with its inner type kept. A value of any other kind, here a number, fails with a
        // mapping exception.
        assertNull(items("true"));
        assertInstanceOf(ArraySchema.NoAdditionalItems.class, items("false"));
        assertTrue(((ArraySchema.SchemaAdditionalItems) items("{\"type\":\"string\"}")).getJsonSchema().isStringSchema());
        assertThrows(JsonMappingException.class, () -> items("1"));
    }

    @Test
    void additionalProperties() throws Exception {
        // The same four cases for objects; the rejected value here is a string rather than a
        // number.
        assertNull(properties("true"));
        assertInstanceOf(ObjectSchema.NoAdditionalProperties.class, properties("false"));
        assertTrue(((ObjectSchema.SchemaAdditionalProperties) properties("{\"type\":\"integer\"}")).getJsonSchema().isIntegerSchema());
        assertThrows(JsonMappingException.class, () -> properties("\"text\""));
    }
}
