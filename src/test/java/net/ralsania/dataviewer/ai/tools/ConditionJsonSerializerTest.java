/*
 * Parses one text condition and compares the serializer's JSON tree with an exact expected string.
 */
package net.ralsania.dataviewer.ai.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import net.ralsania.datatable.condition.ConditionParser;

/** A condition typed in the text editor as the AI tools see it. */
class ConditionJsonSerializerTest {
	@Test
	void textConditionToJson() {
		// In the expected JSON, IS MISSING becomes IS_NULL and != becomes NE; the IN list keeps
		// numbers and strings typed, NOT nests its part under "condition", and AND and OR list
		// theirs under "children".
		var c = new ConditionParser(null).parse("A IN (1, 2.5, \"x\") AND NOT (B IS MISSING OR C != true)");
		assertEquals("{\"type\":\"AND\",\"children\":[{\"type\":\"simple\",\"column\":\"A\",\"operator\":\"IN\",\"value\":[1,2.5,\"x\"]},"
				+ "{\"type\":\"NOT\",\"condition\":{\"type\":\"OR\",\"children\":[{\"type\":\"simple\",\"column\":\"B\",\"operator\":\"IS_NULL\"},"
				+ "{\"type\":\"simple\",\"column\":\"C\",\"operator\":\"NE\",\"value\":true}]}}]}",
				ConditionJsonSerializer.toJson(c, new ObjectMapper()).toString());
	}
}
