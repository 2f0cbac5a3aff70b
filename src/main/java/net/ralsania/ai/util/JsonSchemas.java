/*
 * Static factories build Jackson ObjectNode trees for JSON Schema fragments, each leaf schema a
 * fresh object holding only a "type" field. An object schema starts with an empty "properties"
 * object that property fills with copies of the given schemas, and required appends names to a
 * "required" array, so the usual order is object(), then property calls, then required. Nothing is
 * checked: a repeated property name replaces the earlier one, and a repeated required name is
 * appended again.
 */
package net.ralsania.ai.util;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Builds JSON Schema objects for tool parameters.
 */
public final class JsonSchemas {

    /**
     * Holds only static methods, so no instance is made.
     */
    private JsonSchemas() {
    }

    /** An empty object schema ({@code properties} to be filled by {@link #property}). */
    public static ObjectNode object() {
        ObjectNode n = type("object");
        n.putObject("properties");
        return n;
    }

    public static ObjectNode stringSchema() {
        return type("string");
    }

    public static ObjectNode integerSchema() {
        return type("integer");
    }

    public static ObjectNode numberSchema() {
        return type("number");
    }

    public static ObjectNode booleanSchema() {
        return type("boolean");
    }

    public static ObjectNode arrayOf(ObjectNode aItems) {
        ObjectNode n = type("array");
        n.set("items", aItems);
        return n;
    }

    public static ObjectNode stringArray() {
        return arrayOf(stringSchema());
    }

    public static ObjectNode stringEnum(List<String> aValues) {
        ObjectNode n = stringSchema();
        // putArray adds a new "enum" array, and the values are added in list order with duplicates
        // kept.
        ArrayNode values = n.putArray("enum");
        aValues.forEach(values::add);
        return n;
    }

    /** Adds a described property to an object schema; the given schema is copied, so it may be reused. */
    public static void property(ObjectNode aObject, String aName, ObjectNode aSchema, String aDescription) {
        // The copy keeps the description off the caller's schema, e.g. one stringSchema() result
        // can back two properties with different descriptions.
        ObjectNode p = aSchema.deepCopy();
        p.put("description", aDescription);
        // withObjectProperty creates "properties" when it is absent, so this also works on a node
        // that did not come from object().
        aObject.withObjectProperty("properties").set(aName, p);
    }

    public static void required(ObjectNode aObject, String... aNames) {
        // The first call creates the "required" array, and later calls append to it.
        ArrayNode req = aObject.withArrayProperty("required");
        for (String name : aNames) {
            req.add(name);
        }
    }

    private static ObjectNode type(String aType) {
        // put returns the same node, so the new schema comes back ready for further fields.
        return JsonNodeFactory.instance.objectNode().put("type", aType);
    }
}
