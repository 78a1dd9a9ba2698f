/*
 * Tests a JSON parser that reads one top-level object, checking string escapes, number forms,
 * nesting and key order, literals, and the rejection of malformed text. Each test parses through
 * the helper and then checks typed accessors, the entries map or the toString output.
 */
package splg.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonParserTest {

	/**
	 * Uses parseObject, so the top level must be an object; "[1]" is rejected in the failure test.
	 */
	private static JsonObject parse(String text) throws IOException {
		return new JsonParser(text).parseObject();
	}

	@Test
	void escapes() throws IOException {
		final var obj = parse("{\"s\": \"q\\\" b\\\\ s\\/ \\b\\f\\n\\r\\t \\u00e4\\u20AC\"}");
		assertEquals("q\" b\\ s/ \b\f\n\r\t ä€", obj.getString("s"));
		// Round trip: toString escapes the quote and backslash again, so the output matches the
		// input text.
		assertEquals("{\"s\": \"a\\\"b\\\\c\"}", parse("{\"s\": \"a\\\"b\\\\c\"}").toString());
	}

	@Test
	void numbers() throws IOException {
		final var obj = parse("{\"a\": -12, \"b\": 0.25, \"c\": 1e3, \"d\": -2.5E-2, \"e\": 0, \"f\": 3E+1}");
		assertEquals(-12, obj.getNumber("a", 0));
		assertEquals(0.25, obj.getNumber("b", 0));
		assertEquals(1000, obj.getNumber("c", 0));
		assertEquals(-0.025, obj.getNumber("d", 1));
		assertEquals(0, obj.getNumber("e", 1));
		assertEquals(30, obj.getNumber("f", 0));
	}

	@Test
	void nestingAndKeyOrder() throws IOException {
		final var obj = parse(" {\n\t\"z\" : {\"x\": [1, [ ], {\"y\": \"v\"}]}, \"a\": [], \"m\": {}\r\n} ");
		// Keys keep document order (z, a, m) rather than sorted order.
		assertEquals(List.of("z", "a", "m"), List.copyOf(obj.entries.keySet()));
		final var list = obj.entries.get("z").asObject().getList("x");
		assertEquals(3, list.size());
		assertTrue(list.get(1).asList().isEmpty());
		assertEquals("v", list.get(2).asObject().getString("y"));
		// Numbers print as doubles, so the parsed 1 comes back as 1.0.
		assertEquals("{\"z\": {\"x\": [1.0, [], {\"y\": \"v\"}]}, \"a\": [], \"m\": {}}", obj.toString());
	}

	@Test
	void literals() throws IOException {
		final var obj = parse("{\"t\": true, \"f\": false, \"n\": null}");
		assertTrue(obj.entries.get("t").isTrue());
		assertTrue(obj.entries.get("f").isFalse());
		assertEquals("null", obj.entries.get("n").toString());
		assertEquals("{\"t\": true, \"f\": false, \"n\": null}", obj.toString());
	}

	@Test
	void textThatIsNotJsonFails() {
		// Covers truncation, a missing colon or comma, a trailing comma, unquoted keys, trailing
		// text, partial literals, bad escapes, a leading zero, incomplete exponents or fractions
		// and a leading plus.
		for (final var text : new String[] {"", "not json", "[1]", "{", "{\"a\" 1}", "{\"a\": 1,}", "{a: 1}",
				"{\"a\": 1} x", "{\"a\": tru}", "{\"a\": nul}", "{\"a\": \"x}", "{\"a\": \"\\x\"}",
				"{\"a\": \"\\u12g4\"}", "{\"a\": 01}", "{\"a\": -}", "{\"a\": 1.}", "{\"a\": 1e}", "{\"a\": +1}",
				"{\"a\": [1 2]}"}) {
			// The text is passed as the assertion message so a failure shows which input was
			// accepted.
			assertThrows(IOException.class, () -> parse(text), text);
		}
	}
}
