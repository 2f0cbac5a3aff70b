/*
 * A Jackson module maps java.awt.Rectangle to and from a flat JSON object of four integer fields.
 * Register it on a mapper, e.g. through ConfigController.addModule, before rectangle values are
 * set or read so that both directions use the same shape.
 */
package net.ralsania.config;

import java.awt.Rectangle;
import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

/** Jackson module writing AWT value types as plain objects: {@link Rectangle} as {@code {x, y, width, height}}. */
public class AwtModule extends SimpleModule {
    private static final long serialVersionUID = 1L;

    public AwtModule() {
        super("AwtModule");
        addSerializer(Rectangle.class, new JsonSerializer<>() {
            @Override
            public void serialize(Rectangle aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException {
                // The fields are written in a fixed order (x, y, width, height), with negative
                // values written as they are.
                aGen.writeStartObject();
                aGen.writeNumberField("x", aValue.x);
                aGen.writeNumberField("y", aValue.y);
                aGen.writeNumberField("width", aValue.width);
                aGen.writeNumberField("height", aValue.height);
                aGen.writeEndObject();
            }
        });
        addDeserializer(Rectangle.class, new JsonDeserializer<>() {
            @Override
            public Rectangle deserialize(JsonParser aParser, DeserializationContext aContext) throws IOException {
                // The whole value is read as a tree, so field order does not matter and extra
                // fields are ignored.
                JsonNode node = aParser.readValueAsTree();
                // path gives a missing node for an absent field and asInt turns it into 0, e.g.
                // {"x":5} becomes Rectangle(5, 0, 0, 0).
                return new Rectangle(node.path("x").asInt(), node.path("y").asInt(),
                        node.path("width").asInt(), node.path("height").asInt());
            }
        });
    }
}
